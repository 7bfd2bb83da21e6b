/*
 * Parses a profile URI into a Profile. The format:
 *
 *   stop1984://<payload>
 *
 * payload is base64url (RFC 4648 section 5, padding optional) of UTF-8 text holding the slot values
 * in ProfileFields slot order, one slot per line ('\n'), version (slot 0) first, then the tunnel
 * type (slot 1), and so on up to at most CURRENT_FIELD_COUNT slots; missing trailing slots and
 * empty values take the Profile defaults. Slots whose ProfileFields name ends in _B64 hold standard
 * base64 of UTF-8 text (which may span lines, e.g. a PEM key); every other slot holds its text as
 * is. Values: version and other numbers in decimal (expiration date in epoch milliseconds, 0 for
 * none), booleans "true" / "false", the tunnel type, split mode and profile DNS mode by their wire
 * values, the split apps as paths separated by '|', and an empty SOCKS user or password as none.
 * Version must be 1..CURRENT_VERSION and the tunnel type known; an older version gives a warning.
 * Slots that no Profile field holds are skipped.
 */
package app.stop1984.core.profile

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64

/**
 * parseUri is the only entry point. It returns ProfileParseResult rather than throwing for
 * malformed input, because each IllegalArgumentException raised while decoding or reading slots is
 * caught and becomes an Error.
 */
object ProfileCodec {
    private const val SCHEME = "stop1984://"

    /**
     * The checks run in a fixed order: scheme, payload decoding, slot count, version, tunnel type,
     * then every other slot. The first failing check decides the error message.
     */
    fun parseUri(uri: String): ProfileParseResult {
        if (!uri.startsWith(SCHEME)) return ProfileParseResult.Error("profile URI must start with $SCHEME")
        return try {
            // The URL decoder rejects '+', '/' and whitespace, and the resulting
            // IllegalArgumentException becomes an Error. split keeps empty pieces, so a trailing
            // newline adds one empty slot that falls back to its default. A "\r\n" line end leaves
            // '\r' on each value, so a version of "1\r" fails the version check.
            val slots = utf8(Base64.getUrlDecoder().decode(uri.substring(SCHEME.length))).split('\n')
            // At least two slots are needed because version and tunnel type are required. An empty
            // payload splits into one empty slot and fails here. A raw '\n' inside a plain value
            // shifts every later slot, which can also push the count past the limit.
            if (slots.size < 2 || slots.size > ProfileFields.CURRENT_FIELD_COUNT) {
                return ProfileParseResult.Error("profile URI has ${slots.size} slots")
            }
            // toIntOrNull returns null both for non-digits and for values beyond Int range, and
            // either case is reported as an unsupported version.
            val version = slots[ProfileFields.VERSION].toIntOrNull()
            if (version == null || version !in 1..ProfileFields.CURRENT_VERSION) {
                return ProfileParseResult.Error("unsupported profile version")
            }
            // No other slot has been read yet, so an unknown tunnel type is reported even when
            // later slots are also bad.
            val tunnelType = TunnelType.fromWireValue(slots[ProfileFields.TUNNEL_TYPE])
                ?: return ProfileParseResult.Error("unknown tunnel type")
            // Older versions are read with the same slot positions as the current one. The version
            // only adds this warning and is copied into Profile.version.
            val warnings = if (version < ProfileFields.CURRENT_VERSION) {
                listOf("profile version $version is older than ${ProfileFields.CURRENT_VERSION}")
            } else {
                emptyList()
            }
            ProfileParseResult.Success(Slots(slots).toProfile(version, tunnelType), warnings)
        } catch (error: IllegalArgumentException) {
            // Errors thrown by Slots carry the slot index, for example "slot 12 is not a number".
            // A message-less exception falls back to this generic text.
            ProfileParseResult.Error(error.message ?: "profile URI is invalid")
        }
    }

    /**
     * With REPORT, malformed bytes throw instead of becoming U+FFFD. The rethrow as
     * IllegalArgumentException lets parseUri's catch turn it into an Error. This strict decoding
     * applies both to the whole payload and to every _B64 slot.
     */
    private fun utf8(bytes: ByteArray): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: java.nio.charset.CharacterCodingException) {
        throw IllegalArgumentException("profile URI is not UTF-8")
    }

    /** Typed reads of one slot each; null means the slot is absent or empty. */
    private class Slots(private val values: List<String>) {
        /**
         * Missing trailing slots and empty values both give null, and every field then falls back
         * to its default. Values are not trimmed, so " " counts as a value.
         */
        fun text(slot: Int): String? = values.getOrNull(slot)?.takeIf { it.isNotEmpty() }

        /**
         * This uses the basic alphabet, not the URL-safe one, so '-' or '_' in a _B64 slot throws.
         * The decoded bytes must also be valid UTF-8.
         */
        fun b64(slot: Int): String? = text(slot)?.let { utf8(Base64.getDecoder().decode(it)) }

        /**
         * A number outside Int range, such as "3000000000", throws just like non-digits do. Only
         * the range of Int is checked here.
         */
        fun int(slot: Int): Int? = text(slot)?.let { it.toIntOrNull() ?: throw IllegalArgumentException("slot $slot is not a number") }

        fun long(slot: Int): Long? = text(slot)?.let { it.toLongOrNull() ?: throw IllegalArgumentException("slot $slot is not a number") }

        /**
         * Only lower-case "true" and "false" are accepted. "True", "1" or "yes" fails the whole
         * URI.
         */
        fun bool(slot: Int): Boolean? = when (text(slot)) {
            null -> null
            "true" -> true
            "false" -> false
            else -> throw IllegalArgumentException("slot $slot is not a boolean")
        }

        /**
         * The method starts from a Profile holding defaults plus the given version and tunnel
         * type. It then overwrites each field whose slot holds a value. Fields are read in order,
         * so the first bad slot aborts the parse and no partial Profile is returned.
         */
        fun toProfile(version: Int, tunnelType: TunnelType): Profile {
            val defaults = Profile(tunnelType = tunnelType, version = version)
            // with(ProfileFields) lets the slot constants below be named without a prefix.
            // tunnelType and version are not copied again because defaults already holds them.
            return with(ProfileFields) {
                // socksUsername and socksPassword have no fallback, so an absent slot leaves them
                // null. For split apps, "a.exe||b.exe| " becomes [a.exe, b.exe]. Blank entries are
                // dropped, but kept entries are not trimmed.
                defaults.copy(
                    name = text(NAME) ?: defaults.name,
                    domain = text(DOMAIN) ?: defaults.domain,
                    boundDeviceId = text(BOUND_DEVICE_ID) ?: defaults.boundDeviceId,
                    expirationDate = long(EXPIRATION_DATE) ?: defaults.expirationDate,
                    tcpListenHost = text(TCP_LISTEN_HOST) ?: defaults.tcpListenHost,
                    tcpListenPort = int(TCP_LISTEN_PORT) ?: defaults.tcpListenPort,
                    sshHost = text(SSH_HOST) ?: defaults.sshHost,
                    socksUsername = text(SOCKS_USER),
                    socksPassword = text(SOCKS_PASS),
                    sshUsername = text(SSH_USER) ?: defaults.sshUsername,
                    sshPassword = text(SSH_PASS) ?: defaults.sshPassword,
                    sshPort = int(SSH_PORT) ?: defaults.sshPort,
                    sshAuthType = text(SSH_AUTH_TYPE) ?: defaults.sshAuthType,
                    sshPrivateKey = b64(SSH_PRIVATE_KEY_B64) ?: defaults.sshPrivateKey,
                    sshKeyPassphrase = b64(SSH_KEY_PASSPHRASE_B64) ?: defaults.sshKeyPassphrase,
                    sshTlsEnabled = bool(SSH_TLS_ENABLED) ?: defaults.sshTlsEnabled,
                    sshTlsSni = text(SSH_TLS_SNI) ?: defaults.sshTlsSni,
                    sshHttpProxyHost = text(SSH_HTTP_PROXY_HOST) ?: defaults.sshHttpProxyHost,
                    sshHttpProxyPort = int(SSH_HTTP_PROXY_PORT) ?: defaults.sshHttpProxyPort,
                    sshHttpProxyCustomHost = text(SSH_HTTP_PROXY_CUSTOM_HOST) ?: defaults.sshHttpProxyCustomHost,
                    sshWsEnabled = bool(SSH_WS_ENABLED) ?: defaults.sshWsEnabled,
                    sshWsPath = text(SSH_WS_PATH) ?: defaults.sshWsPath,
                    sshWsUseTls = bool(SSH_WS_USE_TLS) ?: defaults.sshWsUseTls,
                    sshWsCustomHost = text(SSH_WS_CUSTOM_HOST) ?: defaults.sshWsCustomHost,
                    sshPayload = b64(SSH_PAYLOAD_B64) ?: defaults.sshPayload,
                    torBridgeLines = b64(TOR_BRIDGE_LINES_B64) ?: defaults.torBridgeLines,
                    lockPasswordHash = text(LOCK_PASSWORD_HASH) ?: defaults.lockPasswordHash,
                    naivePort = int(NAIVE_PORT) ?: defaults.naivePort,
                    naiveUsername = text(NAIVE_USER) ?: defaults.naiveUsername,
                    naivePassword = b64(NAIVE_PASS_B64) ?: defaults.naivePassword,
                    vlessUuid = text(VLESS_UUID) ?: defaults.vlessUuid,
                    vlessSecurity = text(VLESS_SECURITY) ?: defaults.vlessSecurity,
                    vlessTransport = text(VLESS_TRANSPORT) ?: defaults.vlessTransport,
                    vlessWsPath = text(VLESS_WS_PATH) ?: defaults.vlessWsPath,
                    cdnIp = text(CDN_IP) ?: defaults.cdnIp,
                    cdnPort = int(CDN_PORT) ?: defaults.cdnPort,
                    sniFragmentEnabled = bool(SNI_FRAGMENT_ENABLED) ?: defaults.sniFragmentEnabled,
                    sniFragmentDelayMs = int(SNI_FRAGMENT_DELAY_MS) ?: defaults.sniFragmentDelayMs,
                    vlessSni = text(VLESS_SNI) ?: defaults.vlessSni,
                    splitTunnelingOverrideEnabled = bool(SPLIT_OVERRIDE_ENABLED) ?: defaults.splitTunnelingOverrideEnabled,
                    splitTunnelingEnabled = bool(SPLIT_ENABLED) ?: defaults.splitTunnelingEnabled,
                    splitTunnelingMode = text(SPLIT_MODE)?.let(SplitTunnelingMode::fromValue) ?: defaults.splitTunnelingMode,
                    splitTunnelingApps = text(SPLIT_APPS)?.split('|')?.filter { it.isNotBlank() } ?: defaults.splitTunnelingApps,
                    managedDnsOverrideAllowed = bool(MANAGED_DNS_OVERRIDE_ALLOWED) ?: defaults.managedDnsOverrideAllowed,
                    managedSplitTunnelingOverrideAllowed = bool(MANAGED_SPLIT_OVERRIDE_ALLOWED)
                        ?: defaults.managedSplitTunnelingOverrideAllowed,
                    profileDnsMode = text(PROFILE_DNS_MODE)?.let(ProfileDnsMode::fromValue) ?: defaults.profileDnsMode,
                    profileDnsPrimary = text(PROFILE_DNS_PRIMARY) ?: defaults.profileDnsPrimary,
                    profileDnsFallback = text(PROFILE_DNS_FALLBACK) ?: defaults.profileDnsFallback,
                    trustTunnelAddresses = b64(TRUST_TUNNEL_ADDRESSES_B64) ?: defaults.trustTunnelAddresses,
                    trustTunnelUsername = text(TRUST_TUNNEL_USER) ?: defaults.trustTunnelUsername,
                    trustTunnelPassword = b64(TRUST_TUNNEL_PASS_B64) ?: defaults.trustTunnelPassword,
                    trustTunnelDnsUpstreams = b64(TRUST_TUNNEL_DNS_UPSTREAMS_B64) ?: defaults.trustTunnelDnsUpstreams,
                    trustTunnelUpstreamProtocol = text(TRUST_TUNNEL_UPSTREAM_PROTOCOL) ?: defaults.trustTunnelUpstreamProtocol,
                    trustTunnelAntiDpi = bool(TRUST_TUNNEL_ANTI_DPI) ?: defaults.trustTunnelAntiDpi,
                    trustTunnelCustomSni = text(TRUST_TUNNEL_CUSTOM_SNI) ?: defaults.trustTunnelCustomSni,
                    trustTunnelClientRandom = text(TRUST_TUNNEL_CLIENT_RANDOM) ?: defaults.trustTunnelClientRandom,
                    trustTunnelCertificate = b64(TRUST_TUNNEL_CERTIFICATE_B64) ?: defaults.trustTunnelCertificate,
                    trustTunnelSkipVerification = bool(TRUST_TUNNEL_SKIP_VERIFICATION) ?: defaults.trustTunnelSkipVerification,
                    trustTunnelHasIpv6 = bool(TRUST_TUNNEL_HAS_IPV6) ?: defaults.trustTunnelHasIpv6,
                    trustTunnelMtu = int(TRUST_TUNNEL_MTU) ?: defaults.trustTunnelMtu,
                )
            }
        }
    }
}
