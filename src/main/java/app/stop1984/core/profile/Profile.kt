/*
 * One tunnel profile: the tunnel type plus the connection, credential, split-tunneling and DNS
 * fields that the renderers, resolvers and launch code read. Only tunnelType has no default. The
 * comment at each field names its ProfileFields slot, which is where ProfileCodec reads it from.
 */
package app.stop1984.core.profile

data class Profile(
    val tunnelType: TunnelType, // TUNNEL_TYPE
    val name: String = "", // NAME
    val domain: String = "", // DOMAIN
    val version: Int = ProfileFields.CURRENT_VERSION, // VERSION
    val boundDeviceId: String = "", // BOUND_DEVICE_ID
    val expirationDate: Long = 0L, // EXPIRATION_DATE
    val tcpListenHost: String = "127.0.0.1", // TCP_LISTEN_HOST
    val tcpListenPort: Int = 1080, // TCP_LISTEN_PORT
    val sshHost: String = "127.0.0.1", // SSH_HOST
    val socksUsername: String? = null, // SOCKS_USER
    val socksPassword: String? = null, // SOCKS_PASS
    val sshUsername: String = "", // SSH_USER
    val sshPassword: String = "", // SSH_PASS
    val sshPort: Int = 22, // SSH_PORT
    val sshAuthType: String = "password", // SSH_AUTH_TYPE
    val sshPrivateKey: String = "", // SSH_PRIVATE_KEY_B64
    val sshKeyPassphrase: String = "", // SSH_KEY_PASSPHRASE_B64
    val sshTlsEnabled: Boolean = false, // SSH_TLS_ENABLED
    val sshTlsSni: String = "", // SSH_TLS_SNI
    val sshHttpProxyHost: String = "", // SSH_HTTP_PROXY_HOST
    val sshHttpProxyPort: Int = 8080, // SSH_HTTP_PROXY_PORT
    val sshHttpProxyCustomHost: String = "", // SSH_HTTP_PROXY_CUSTOM_HOST
    val sshWsEnabled: Boolean = false, // SSH_WS_ENABLED
    val sshWsPath: String = "/", // SSH_WS_PATH
    val sshWsUseTls: Boolean = true, // SSH_WS_USE_TLS
    val sshWsCustomHost: String = "", // SSH_WS_CUSTOM_HOST
    val sshPayload: String = "", // SSH_PAYLOAD_B64
    val torBridgeLines: String = "", // TOR_BRIDGE_LINES_B64
    val lockPasswordHash: String = "", // LOCK_PASSWORD_HASH
    val naivePort: Int = 443, // NAIVE_PORT
    val naiveUsername: String = "", // NAIVE_USER
    val naivePassword: String = "", // NAIVE_PASS_B64
    val vlessUuid: String = "", // VLESS_UUID
    val vlessSecurity: String = "tls", // VLESS_SECURITY
    val vlessTransport: String = "ws", // VLESS_TRANSPORT
    val vlessWsPath: String = "/", // VLESS_WS_PATH
    val cdnIp: String = "", // CDN_IP
    val cdnPort: Int = 443, // CDN_PORT
    val sniFragmentEnabled: Boolean = false, // SNI_FRAGMENT_ENABLED
    val sniFragmentDelayMs: Int = 0, // SNI_FRAGMENT_DELAY_MS
    val vlessSni: String = "", // VLESS_SNI
    val splitTunnelingOverrideEnabled: Boolean = false, // SPLIT_OVERRIDE_ENABLED
    val splitTunnelingEnabled: Boolean = false, // SPLIT_ENABLED
    val splitTunnelingMode: SplitTunnelingMode = SplitTunnelingMode.ALLOW, // SPLIT_MODE
    val splitTunnelingApps: List<String> = emptyList(), // SPLIT_APPS
    val managedDnsOverrideAllowed: Boolean = false, // MANAGED_DNS_OVERRIDE_ALLOWED
    val managedSplitTunnelingOverrideAllowed: Boolean = false, // MANAGED_SPLIT_OVERRIDE_ALLOWED
    val profileDnsMode: ProfileDnsMode = ProfileDnsMode.AUTO, // PROFILE_DNS_MODE
    val profileDnsPrimary: String = "", // PROFILE_DNS_PRIMARY
    val profileDnsFallback: String = "", // PROFILE_DNS_FALLBACK
    val trustTunnelAddresses: String = "", // TRUST_TUNNEL_ADDRESSES_B64
    val trustTunnelUsername: String = "", // TRUST_TUNNEL_USER
    val trustTunnelPassword: String = "", // TRUST_TUNNEL_PASS_B64
    val trustTunnelDnsUpstreams: String = "", // TRUST_TUNNEL_DNS_UPSTREAMS_B64
    val trustTunnelUpstreamProtocol: String = "auto", // TRUST_TUNNEL_UPSTREAM_PROTOCOL
    val trustTunnelAntiDpi: Boolean = false, // TRUST_TUNNEL_ANTI_DPI
    val trustTunnelCustomSni: String = "", // TRUST_TUNNEL_CUSTOM_SNI
    val trustTunnelClientRandom: String = "", // TRUST_TUNNEL_CLIENT_RANDOM
    val trustTunnelCertificate: String = "", // TRUST_TUNNEL_CERTIFICATE_B64
    val trustTunnelSkipVerification: Boolean = false, // TRUST_TUNNEL_SKIP_VERIFICATION
    val trustTunnelHasIpv6: Boolean = false, // TRUST_TUNNEL_HAS_IPV6
    val trustTunnelMtu: Int = 1280, // TRUST_TUNNEL_MTU
)
