/*
 * Turns an SSH tunnel profile into two JSON documents. One is a helper config that describes the
 * SSH login, how the connection is wrapped, and a local SOCKS listener. The other is a sing-box
 * config that captures device traffic on a TUN interface and forwards it to that listener. The
 * three render overloads funnel into the last one, which validates the profile before any JSON is
 * built. The helper and sing-box parts read the same listener host, port and optional SOCKS
 * credentials, so both sides meet at one loopback endpoint.
 */
package app.stop1984.core.transport.stuntls

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.DnsEngine
import app.stop1984.core.routing.EffectiveDnsPolicy
import app.stop1984.core.routing.EffectiveDnsPolicyResolver
import app.stop1984.core.routing.EffectiveTrafficPolicy
import app.stop1984.core.routing.withStreamOnlyVpnDns
import app.stop1984.core.transport.singbox.effectiveTrafficPolicy
import app.stop1984.core.transport.singbox.renderSingBoxDns
import app.stop1984.core.transport.singbox.renderSingBoxRoute
import app.stop1984.core.transport.singbox.singBoxTunRouteAddresses
import app.stop1984.core.transport.singbox.singBoxTunRouteExclusions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StunTlsConfigRenderer {
    /**
     * With prettyPrint, both returned strings are indented multi-line JSON rather than compact
     * single-line JSON.
     */
    private val json = Json { prettyPrint = true }

    /**
     * Resolves the profile's default DNS policy for the sing-box engine, then passes through the
     * DNS-policy overload to reach the traffic-policy overload.
     */
    fun render(profile: Profile): RenderedStunTlsConfig =
        render(
            profile,
            EffectiveDnsPolicyResolver.resolveProfileDefault(profile, DnsEngine.SING_BOX),
        )

    fun render(profile: Profile, dnsPolicy: EffectiveDnsPolicy): RenderedStunTlsConfig =
        render(profile, dnsPolicy.effectiveTrafficPolicy())

    /**
     * Validation comes first, so a bad profile throws before any JSON exists. Failed require
     * checks throw IllegalArgumentException, and an unknown auth type throws
     * IllegalStateException.
     */
    fun render(profile: Profile, trafficPolicy: EffectiveTrafficPolicy): RenderedStunTlsConfig {
        validate(profile)
        // Only the policy narrowed by withStreamOnlyVpnDns reaches the sing-box section; the
        // caller's policy is not used beyond this point.
        val stunTlsTrafficPolicy = trafficPolicy.withStreamOnlyVpnDns()
        val helper = renderHelper(profile)
        val singBox = renderSingBox(profile, stunTlsTrafficPolicy)
        val rootConfig = buildJsonObject {
            put("schema_version", STUN_TLS_CONFIG_SCHEMA_VERSION)
            put("helper", helper)
            put("sing_box", singBox)
        }
        // The same singBox object is serialized on its own as singBoxJson, so it is
        // byte-for-byte identical to the sing_box member of the root document.
        return RenderedStunTlsConfig(
            json = json.encodeToString(JsonObject.serializer(), rootConfig),
            singBoxJson = json.encodeToString(JsonObject.serializer(), singBox),
        )
    }

    private fun validate(profile: Profile) {
        require(profile.tunnelType == TunnelType.SSH) {
            "StunTLS renderer only supports ${TunnelType.SSH.value} profiles"
        }
        requireValidHost(profile.domain, "SSH host")
        require(profile.sshPort in 1..65535) { "SSH port is invalid" }
        require(profile.sshUsername.isNotBlank()) { "SSH username is required" }
        require(profile.tcpListenHost in LOOPBACK_HOSTS) {
            "SSH SOCKS listener must be loopback-only"
        }
        require(profile.tcpListenPort in 1..65535) { "SSH SOCKS listener port is invalid" }
        // The auth type is compared case-insensitively, and an empty value counts as password. So
        // "KEY" requires a private key, while "" requires a password.
        when (profile.sshAuthType.lowercase()) {
            "key" -> require(profile.sshPrivateKey.isNotBlank()) { "SSH private key is required" }
            "", "password" -> require(profile.sshPassword.isNotBlank()) { "SSH password is required" }
            else -> error("Unsupported SSH authentication type")
        }
        when {
            // The branch order matches renderHelper and transportEndpointHost: WebSocket wins even
            // when a proxy host is also set. Only the chosen transport's fields are checked, so an
            // invalid proxy port passes when WebSocket is enabled.
            profile.sshWsEnabled -> {
                require(profile.sshWsPath.startsWith('/')) { "WebSocket path must start with /" }
                // Header values may be blank. Only NUL, CR and LF are rejected, because CR or LF
                // would end the header line early.
                requireHeaderValue(profile.sshWsCustomHost, "WebSocket Host")
                requireHeaderValue(profile.sshTlsSni, "WebSocket SNI")
            }
            profile.sshHttpProxyHost.isNotBlank() -> {
                requireValidHost(profile.sshHttpProxyHost, "HTTP proxy host")
                require(profile.sshHttpProxyPort in 1..65535) { "HTTP proxy port is invalid" }
                requireHeaderValue(profile.sshHttpProxyCustomHost, "HTTP proxy Host")
                requireHeaderValue(profile.sshTlsSni, "SSH TLS SNI")
            }
            else -> requireHeaderValue(profile.sshTlsSni, "SSH TLS SNI")
        }
        // The payload is checked in every mode, even though only the direct transport writes it
        // into the helper config.
        require('\u0000' !in profile.sshPayload) { "SSH payload contains NUL" }
    }

    private fun renderHelper(profile: Profile): JsonObject = buildJsonObject {
        put("schema_version", STUN_TLS_HELPER_SCHEMA_VERSION)
        put(
            "ssh",
            buildJsonObject {
                put("host", profile.domain)
                put("port", profile.sshPort)
                put("username", profile.sshUsername)
                put("host_key_policy", "tofu")
                put("keep_alive_seconds", 15)
                put(
                    "auth",
                    buildJsonObject {
                        // Any value other than "key" is written as password mode. Validation has
                        // already rejected every other non-empty value.
                        val mode = profile.sshAuthType.lowercase().let { if (it == "key") "key" else "password" }
                        put("mode", mode)
                        // The password is written whenever it is non-blank, even in key mode,
                        // where it sits next to the private key.
                        if (profile.sshPassword.isNotBlank()) put("password", profile.sshPassword)
                        if (mode == "key") {
                            put("private_key", profile.sshPrivateKey)
                            if (profile.sshKeyPassphrase.isNotBlank()) {
                                put("private_key_passphrase", profile.sshKeyPassphrase)
                            }
                        }
                    },
                )
            },
        )
        put(
            "transport",
            buildJsonObject {
                when {
                    profile.sshWsEnabled -> {
                        put("mode", "websocket")
                        put(
                            "websocket",
                            buildJsonObject {
                                put("host", profile.domain)
                                put("port", profile.sshPort)
                                put("path", profile.sshWsPath.ifBlank { "/" })
                                // The WebSocket mode reads its TLS switch from sshWsUseTls, while
                                // the proxy and direct modes read sshTlsEnabled.
                                put("use_tls", profile.sshWsUseTls)
                                put("tls_server_name", profile.sshTlsSni.ifBlank { profile.domain })
                                put("host_header", profile.sshWsCustomHost)
                                put("tls_verification", "system_or_tofu")
                            },
                        )
                    }
                    profile.sshHttpProxyHost.isNotBlank() -> {
                        put("mode", "http_connect")
                        put(
                            "http_connect",
                            buildJsonObject {
                                put("proxy_host", profile.sshHttpProxyHost)
                                put("proxy_port", profile.sshHttpProxyPort)
                                // The proxy is asked to reach the SSH server at domain:sshPort.
                                // The TLS flag applies to the stream after the CONNECT succeeds.
                                put("target_host", profile.domain)
                                put("target_port", profile.sshPort)
                                put("host_header", profile.sshHttpProxyCustomHost)
                                put("tls_after_connect", profile.sshTlsEnabled)
                                put("tls_server_name", profile.sshTlsSni.ifBlank { profile.domain })
                                put("tls_verification", "system_or_tofu")
                            },
                        )
                    }
                    else -> {
                        put("mode", "direct")
                        put(
                            "direct",
                            buildJsonObject {
                                put("host", profile.domain)
                                put("port", profile.sshPort)
                                put("payload", profile.sshPayload)
                                put("use_tls", profile.sshTlsEnabled)
                                // Falls back to the SSH host when no TLS SNI override is set.
                                put("tls_server_name", profile.sshTlsSni.ifBlank { profile.domain })
                                put("tls_verification", "system_or_tofu")
                            },
                        )
                    }
                }
            },
        )
        put(
            "socks",
            buildJsonObject {
                put("listen_host", profile.tcpListenHost)
                put("listen_port", profile.tcpListenPort)
                // Credentials are omitted when null or blank. The sing-box outbound uses the same
                // filter, so the listener and its client always agree on whether auth is used.
                profile.socksUsername?.takeIf(String::isNotBlank)?.let { put("username", it) }
                profile.socksPassword?.takeIf(String::isNotBlank)?.let { put("password", it) }
            },
        )
    }

    private fun renderSingBox(
        profile: Profile,
        trafficPolicy: EffectiveTrafficPolicy,
    ): JsonObject = buildJsonObject {
        put("log", buildJsonObject { put("level", "warn"); put("timestamp", true) })
        put("dns", renderSingBoxDns(trafficPolicy, VPN_OUTBOUND_TAG))
        put(
            "inbounds",
            buildJsonArray {
                add(
                    buildJsonObject {
                        put("type", "tun")
                        put("tag", "tun-in")
                        put("interface_name", "Stop1984")
                        // The TUN interface gets fixed addresses: an IPv4 /30 and an IPv6 /126.
                        put("address", buildJsonArray { add("172.19.0.1/30"); add("fdfe:dcba:9876::1/126") })
                        put("route_address", buildJsonArray {
                            singBoxTunRouteAddresses(trafficPolicy).forEach { add(it) }
                        })
                        // The transport endpoint, meaning the SSH host or the HTTP proxy, is
                        // excluded from the TUN routes. Otherwise the tunnel's own connection
                        // would be captured and fed back into itself. Only an IP literal produces
                        // a route here; a hostname yields null.
                        val excludes = singBoxTunRouteExclusions(
                            trafficPolicy,
                            ipHostRoute(transportEndpointHost(profile)),
                        )
                        // The route_exclude_address key is left out entirely when there is nothing
                        // to exclude.
                        if (excludes.isNotEmpty()) {
                            put("route_exclude_address", buildJsonArray {
                                excludes.forEach { add(it) }
                            })
                        }
                        put("auto_route", true)
                        put("strict_route", true)
                        put("stack", "mixed")
                    },
                )
            },
        )
        put(
            "outbounds",
            buildJsonArray {
                add(
                    buildJsonObject {
                        // This outbound points at the helper's loopback SOCKS listener, so traffic
                        // tagged with VPN_OUTBOUND_TAG travels through the SSH tunnel.
                        put("type", "socks")
                        put("tag", VPN_OUTBOUND_TAG)
                        put("server", profile.tcpListenHost)
                        put("server_port", profile.tcpListenPort)
                        put("version", "5")
                        profile.socksUsername?.takeIf(String::isNotBlank)?.let { put("username", it) }
                        profile.socksPassword?.takeIf(String::isNotBlank)?.let { put("password", it) }
                    },
                )
                // These are plain outbounds whose tag equals their type, so other sections can
                // refer to them by name.
                add(taggedOutbound("direct", "direct"))
                add(taggedOutbound("block", "block"))
            },
        )
        put("route", renderSingBoxRoute(trafficPolicy, VPN_OUTBOUND_TAG, false))
    }

    /**
     * Returns the first hop the helper dials. In WebSocket and direct mode that is the SSH host;
     * in proxy mode it is the proxy, because the SSH host is only reached through CONNECT.
     */
    private fun transportEndpointHost(profile: Profile): String =
        when {
            profile.sshWsEnabled -> profile.domain
            profile.sshHttpProxyHost.isNotBlank() -> profile.sshHttpProxyHost
            else -> profile.domain
        }

    private fun taggedOutbound(type: String, tag: String): JsonObject = buildJsonObject {
        put("type", type)
        put("tag", tag)
    }

    // Host route for an IP literal endpoint; null for hostnames.
    private fun ipHostRoute(host: String): String? =
        when {
            host.isIpv4Literal() -> "$host/32"
            ':' in host -> "$host/128"
            else -> null
        }

    /**
     * Blank values and values containing any whitespace are rejected, which includes CR and LF. A
     * host with an inner space, such as "a b", fails.
     */
    private fun requireValidHost(value: String, label: String) {
        require(value.isNotBlank()) { "$label is required" }
        require(value.none { it == '\u0000' || it == '\r' || it == '\n' || it.isWhitespace() }) {
            "$label is invalid"
        }
    }

    /**
     * Unlike requireValidHost, this check allows spaces and an empty value.
     */
    private fun requireHeaderValue(value: String, label: String) {
        require(value.none { it == '\u0000' || it == '\r' || it == '\n' }) { "$label is invalid" }
    }

    private fun String.isIpv4Literal(): Boolean {
        val octets = split('.')
        return octets.size == 4 && octets.all { it.isNotEmpty() && it.toIntOrNull() in 0..255 }
    }

    /**
     * Both schema versions are written into their documents. The outbound tag is shared by the DNS
     * section, the SOCKS outbound and the route section, so all three must use the same value.
     */
    private companion object {
        const val STUN_TLS_CONFIG_SCHEMA_VERSION = 1
        const val STUN_TLS_HELPER_SCHEMA_VERSION = 1
        const val VPN_OUTBOUND_TAG = "stun-tls"

        /**
         * These are the only listener hosts that validate accepts.
         */
        val LOOPBACK_HOSTS = setOf("127.0.0.1", "::1")
    }
}
