/*
 * Turns a TrustTunnel profile plus routing and DNS policy into two matching outputs: a
 * TrustTunnelNativeConfig object and its TOML text. The three render overloads chain together. The
 * profile-only form resolves the profile's default DNS policy. The DNS-policy form wraps that
 * policy in a traffic policy. The traffic-policy form validates the profile, derives DNS, route
 * and exclusion lists, builds the native config and serializes it through buildToml. The companion
 * holds normalizers for endpoint addresses and DNS upstreams plus TOML escaping helpers. No state
 * is kept between calls.
 */
package app.stop1984.core.transport.trusttunnel

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.DnsEngine
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.DnsSource
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.DnsUpstreamProtocol
import app.stop1984.core.routing.EffectiveDnsPolicy
import app.stop1984.core.routing.EffectiveDnsPolicyResolver
import app.stop1984.core.routing.EffectiveTrafficPolicy

class TrustTunnelConfigRenderer {
    /**
     * Resolves the profile's default DNS policy for the TrustTunnel engine and delegates, so
     * callers with only a profile get the same validation and output as the fuller overloads.
     */
    fun render(
        profile: Profile,
        captureIpv6: Boolean = false,
        boundInterface: String = "",
        excludedRoutes: List<String> = emptyList(),
        debugLogging: Boolean = false,
    ): RenderedTrustTunnelConfig =
        render(
            profile = profile,
            dnsPolicy = EffectiveDnsPolicyResolver.resolveProfileDefault(profile, DnsEngine.TRUST_TUNNEL),
            captureIpv6 = captureIpv6,
            boundInterface = boundInterface,
            excludedRoutes = excludedRoutes,
            debugLogging = debugLogging,
        )

    /**
     * Wraps the DNS policy in a traffic policy built from fixed positional values (false, ALLOW,
     * three empty lists, a null) plus the given policy, then delegates to the traffic-policy
     * overload.
     */
    fun render(
        profile: Profile,
        dnsPolicy: EffectiveDnsPolicy,
        captureIpv6: Boolean = false,
        boundInterface: String = "",
        excludedRoutes: List<String> = emptyList(),
        debugLogging: Boolean = false,
    ): RenderedTrustTunnelConfig =
        render(
            profile = profile,
            trafficPolicy = EffectiveTrafficPolicy(
                false,
                SplitTunnelingMode.ALLOW,
                emptyList(),
                emptyList(),
                emptyList(),
                null,
                dnsPolicy,
            ),
            captureIpv6 = captureIpv6,
            boundInterface = boundInterface,
            excludedRoutes = excludedRoutes,
            debugLogging = debugLogging,
        )

    fun render(
        profile: Profile,
        trafficPolicy: EffectiveTrafficPolicy,
        captureIpv6: Boolean = false,
        boundInterface: String = "",
        excludedRoutes: List<String> = emptyList(),
        debugLogging: Boolean = false,
    ): RenderedTrustTunnelConfig {
        // Checks run in order and throw IllegalArgumentException at the first failure, so a
        // profile of another tunnel type is rejected before any field is read.
        require(profile.tunnelType == TunnelType.TRUSTTUNNEL) {
            "TrustTunnel renderer only supports ${TunnelType.TRUSTTUNNEL.value} profiles"
        }
        val hostname = profile.domain.trim()
        require(hostname.isNotBlank()) { "TrustTunnel hostname is required" }
        val addresses = normalizeAddresses(profile.trustTunnelAddresses)
        require(addresses.isNotEmpty()) { "TrustTunnel endpoint addresses are empty" }
        val username = profile.trustTunnelUsername.trim()
        require(username.isNotBlank()) { "TrustTunnel username is required" }
        // The password is only checked for blankness and is passed on untrimmed, so its leading or
        // trailing spaces reach the output.
        require(profile.trustTunnelPassword.isNotBlank()) { "TrustTunnel password is required" }
        // A blank protocol becomes "auto" and input is lowercased, so " HTTP3 " is accepted as
        // "http3"; anything else outside VALID_PROTOCOLS fails.
        val protocol = profile.trustTunnelUpstreamProtocol.trim().lowercase().ifBlank { "auto" }
        require(protocol in VALID_PROTOCOLS) { "TrustTunnel upstream protocol is invalid" }

        val domainRoutingEnabled = trafficPolicy.domainRoutingEnabled
        val applicationRoutingEnabled = trafficPolicy.applicationRoutingEnabled
        // Domain routing needs both resolvers: a VPN DNS, and a direct DNS that is the system
        // source on the direct route; otherwise rendering fails.
        if (domainRoutingEnabled) {
            require(trafficPolicy.vpnDns != null) { "TrustTunnel domain routing requires VPN DNS" }
            val direct = requireNotNull(trafficPolicy.directDns) { "TrustTunnel domain routing requires direct DNS" }
            require(direct.source == DnsSource.SYSTEM && direct.route == DnsRoute.DIRECT) {
                "TrustTunnel domain routing requires system direct DNS"
            }
        }

        val selectedDns = trafficPolicy.selectedDns
        // With domain routing on, the VPN DNS upstreams are used. Otherwise the selected DNS
        // counts only when its route is VPN. A missing policy or null upstreams gives an empty
        // list.
        val vpnDns = (if (domainRoutingEnabled) trafficPolicy.vpnDns else selectedDns)
            ?.takeIf { domainRoutingEnabled || it.route == DnsRoute.VPN }
            ?.upstreams
            ?.map { toNativeDnsUpstream(it) }
            .orEmpty()
        // Direct upstreams come from the selected DNS only when routing is off and that DNS goes
        // direct; with routing on the native direct list stays empty.
        val directDns = if (!domainRoutingEnabled && selectedDns.route == DnsRoute.DIRECT) {
            selectedDns.upstreams?.map { toNativeDnsUpstream(it) }.orEmpty()
        } else {
            emptyList()
        }
        val exclusions = if (domainRoutingEnabled) {
            // Each suffix yields itself and a wildcard, so "example.com" becomes "example.com" and
            // "*.example.com".
            trafficPolicy.domainSuffixes.flatMap { listOf(it, "*.$it") }
        } else {
            emptyList()
        }
        // Order is kept: caller routes, then the gateway exclusion if present, bypass routes, then
        // direct-DNS exclusions. Entries are trimmed, blanks dropped, and duplicates removed
        // keeping the first.
        val completeExcludedRoutes = buildList {
            addAll(excludedRoutes)
            trafficPolicy.gatewayRouteExclusion?.let(::add)
            addAll(trafficPolicy.bypassRoutes)
            addAll(trafficPolicy.directDnsRouteExclusions())
        }.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // The selected DNS's VPN route inclusions are added only without domain routing. Entries
        // are deduplicated but not trimmed.
        val routeInclusions = buildList {
            addAll(trafficPolicy.tunnelRouteInclusions)
            if (!domainRoutingEnabled) {
                addAll(selectedDns.vpnRouteInclusions)
            }
        }.distinct()
        // The vpnMode expression groups as (!routing && !appRouting) || split mode != ALLOW. So
        // "general" is chosen when no routing kind is on or the mode is not ALLOW, and "selective"
        // only for ALLOW with domain or application routing. MTU is clamped to 576..9000, so 100
        // becomes 576.
        val nativeConfig = TrustTunnelNativeConfig(
            hostname = hostname,
            addresses = addresses,
            username = username,
            password = profile.trustTunnelPassword,
            dnsUpstreams = vpnDns,
            directDnsUpstreams = directDns,
            changeSystemDns = true,
            upstreamProtocol = protocol,
            antiDpi = profile.trustTunnelAntiDpi,
            customSni = profile.trustTunnelCustomSni.trim(),
            clientRandom = profile.trustTunnelClientRandom.trim(),
            certificate = profile.trustTunnelCertificate.trim(),
            skipVerification = profile.trustTunnelSkipVerification,
            hasIpv6 = profile.trustTunnelHasIpv6,
            captureIpv6 = captureIpv6,
            mtu = profile.trustTunnelMtu.coerceIn(MIN_MTU, MAX_MTU),
            boundInterface = boundInterface.trim(),
            debugLogging = debugLogging,
            vpnMode = if (!domainRoutingEnabled && !applicationRoutingEnabled || trafficPolicy.splitMode != SplitTunnelingMode.ALLOW) "general" else "selective",
            domainExclusions = exclusions,
            applicationRoutingMode = if (applicationRoutingEnabled) {
                // ALLOW sends only the listed applications through the tunnel ("only"); any other
                // split mode becomes "except".
                if (trafficPolicy.splitMode == SplitTunnelingMode.ALLOW) "only" else "except"
            } else {
                null
            },
            applicationPaths = trafficPolicy.applicationPaths,
            excludedRoutes = completeExcludedRoutes,
            vpnRouteInclusions = routeInclusions,
        )
        // Both outputs come from the same nativeConfig, so the TOML text and the object always
        // describe identical settings.
        return RenderedTrustTunnelConfig(
            toml = buildToml(nativeConfig),
            config = nativeConfig,
        )
    }

    /**
     * The IPv6 default route 2000::/3 is included when the endpoint has IPv6 or IPv6 capture is
     * requested. Extra inclusions follow, with duplicates dropped.
     */
    private fun buildToml(config: TrustTunnelNativeConfig): String {
        val baseRoutes = if (config.hasIpv6 || config.captureIpv6) {
            listOf("0.0.0.0/0", "2000::/3")
        } else {
            listOf("0.0.0.0/0")
        }
        val includedRoutes = buildList {
            addAll(baseRoutes)
            addAll(config.vpnRouteInclusions)
        }.distinct()
        return buildString {
            appendLine("loglevel = ${(if (config.debugLogging) "debug" else "info").tomlString()}")
            appendLine("vpn_mode = ${config.vpnMode.tomlString()}")
            appendLine("killswitch_enabled = false")
            appendLine("post_quantum_group_enabled = true")
            // The two exclusion tuning flags are written only when there are domain exclusions,
            // while the exclusions key itself is always written, possibly as [].
            if (config.domainExclusions.isNotEmpty()) {
                appendLine("exclusions_tcp_early_ack_enabled = true")
                appendLine("exclusions_preresolve_enabled = true")
            }
            appendLine("exclusions = ${config.domainExclusions.tomlArray()}")
            appendLine()
            appendLine("[endpoint]")
            appendLine("hostname = ${config.hostname.tomlString()}")
            appendLine("addresses = ${config.addresses.tomlArray()}")
            appendLine("has_ipv6 = ${config.hasIpv6}")
            appendLine("username = ${config.username.tomlString()}")
            appendLine("password = ${config.password.tomlString()}")
            appendLine("custom_sni = ${config.customSni.tomlString()}")
            appendLine("client_random = ${config.clientRandom.tomlString()}")
            appendLine("skip_verification = ${config.skipVerification}")
            appendLine("upstream_protocol = ${config.nativeUpstreamProtocol.tomlString()}")
            appendLine("anti_dpi = ${config.antiDpi}")
            appendLine("dns_upstreams = ${config.dnsUpstreams.tomlArray()}")
            // The certificate key is omitted entirely when blank rather than written as an empty
            // string.
            if (config.certificate.isNotBlank()) {
                appendLine("certificate = ${config.certificate.tomlMultiline()}")
            }
            appendLine()
            appendLine("[listener.tun]")
            appendLine("bound_if = ${config.boundInterface.tomlString()}")
            appendLine("included_routes = ${includedRoutes.tomlArray()}")
            appendLine("excluded_routes = ${config.excludedRoutes.tomlArray()}")
            appendLine("direct_dns_upstreams = ${config.directDnsUpstreams.tomlArray()}")
            // Clamped again here, so the written value stays in 576..9000 for any config passed
            // in.
            appendLine("mtu_size = ${config.mtu.coerceIn(MIN_MTU, MAX_MTU)}")
            appendLine("change_system_dns = ${config.changeSystemDns}")
            // The application_routing table appears only when a mode was set, which render does
            // only with application routing enabled.
            if (config.applicationRoutingMode != null) {
                appendLine()
                appendLine("[listener.tun.application_routing]")
                appendLine("mode = ${config.applicationRoutingMode.tomlString()}")
                appendLine("paths = ${config.applicationPaths.tomlArray()}")
            }
        }
    }

    companion object {
        const val DEFAULT_MTU = 1_280
        const val MIN_MTU = 576
        const val MAX_MTU = 9_000

        val DEFAULT_DNS_UPSTREAMS = listOf("94.140.14.14")

        /**
         * Protocols accepted after trimming and lowercasing in render.
         */
        private val VALID_PROTOCOLS = setOf("auto", "http2", "http3")

        // Adds the default port 443 where none is given, bracketing bare IPv6 addresses.
        fun normalizeAddresses(raw: String): List<String> =
            raw.split(',', '\n')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .map { address ->
                    when {
                        hasBracketedPort(address) -> address
                        hasExplicitPort(address) -> address
                        address.startsWith("[") -> "$address:443"
                        address.count { it == ':' } > 1 -> "[$address]:443"
                        else -> "$address:443"
                    }
                }
                .distinct()

        fun normalizeDnsUpstreams(raw: String): List<String> =
            raw.split(',', '\n')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .map { normalizeDnsUpstream(it) }
                .distinct()

        fun normalizeDnsUpstream(value: String): String {
            val trimmed = value.trim()
            return when {
                "://" in trimmed || trimmed.startsWith("sdns://", ignoreCase = true) -> trimmed
                trimmed.startsWith("[") || hasExplicitPort(trimmed) -> trimmed
                trimmed.count { it == ':' } > 1 -> "[$trimmed]:53"
                else -> "$trimmed:53"
            }
        }

        /**
         * Entries matched by isLegacyGoogleDnsUpstream are dropped. If nothing remains, including
         * for blank input, DEFAULT_DNS_UPSTREAMS is returned.
         */
        fun effectiveDnsUpstreams(raw: String): List<String> {
            val configured = normalizeDnsUpstreams(raw)
                .filterNot { it.isLegacyGoogleDnsUpstream() }
            return configured.ifEmpty { DEFAULT_DNS_UPSTREAMS }
        }

        fun toNativeDnsUpstream(upstream: DnsUpstream): String =
            when (upstream.protocol) {
                // UDP hosts containing a colon are bracketed and the port is appended only when
                // set. Host "2001:db8::1" with port 53 gives "[2001:db8::1]:53", and with no port
                // gives "[2001:db8::1]". Other protocols use their canonical value.
                DnsUpstreamProtocol.UDP -> buildString {
                    append(if (upstream.host.contains(':')) "[${upstream.host}]" else upstream.host)
                    upstream.port?.let { append(':').append(it) }
                }
                else -> upstream.canonicalValue
            }

        // True for "host:port" with a single colon and a valid port number.
        private fun hasExplicitPort(value: String): Boolean {
            val separator = value.lastIndexOf(':')
            // Rejects values with no colon, a leading colon, or more than one colon, so bare IPv6
            // addresses never count as host:port.
            if (separator <= 0 || value.indexOf(':') != separator) return false
            val port = value.substring(separator + 1).toIntOrNull() ?: return false
            return port in 1..65_535
        }

        private fun hasBracketedPort(value: String): Boolean {
            if (!value.startsWith("[")) return false
            val closing = value.indexOf(']')
            // For "[::1]:443" the closing bracket is at 4, index 5 is ':', and the port "443"
            // follows. "[::1]:" fails because nothing comes after the colon.
            if (closing <= 0 || closing + 2 >= value.length || value[closing + 1] != ':') return false
            val port = value.substring(closing + 2).toIntOrNull() ?: return false
            return port in 1..65_535
        }

        private fun String.isLegacyGoogleDnsUpstream(): Boolean {
            val normalized = trim().lowercase()
            // Matches the exact IPv4 forms with or without ":53", and any entry containing the
            // listed hostname, the IPv6 addresses, or an IPv4 address followed by '/'.
            return normalized == "8.8.8.8" ||
                normalized == "8.8.8.8:53" ||
                normalized == "8.8.4.4" ||
                normalized == "8.8.4.4:53" ||
                normalized.contains("dns.google") ||
                normalized.contains("8.8.8.8/") ||
                normalized.contains("8.8.4.4/") ||
                normalized.contains("2001:4860:4860::8888") ||
                normalized.contains("2001:4860:4860::8844")
        }

        /**
         * Every element is emitted as an escaped TOML basic string, and an empty list yields "[]".
         */
        private fun List<String>.tomlArray(): String =
            joinToString(prefix = "[", postfix = "]", separator = ", ") { it.tomlString() }

        private fun String.tomlString(): String =
            buildString {
                append('"')
                // Only backslash, double quote, newline and carriage return are escaped; every
                // other character is copied as is.
                for (character in this@tomlString) {
                    when (character) {
                        '\\' -> append("\\\\")
                        '"' -> append("\\\"")
                        '\n' -> append("\\n")
                        '\r' -> append("\\r")
                        else -> append(character)
                    }
                }
                append('"')
            }

        /**
         * Embedded triple quotes are escaped so they cannot close the string early. The newline
         * after the opening delimiter is trimmed by TOML, so the value starts with the first
         * certificate line.
         */
        private fun String.tomlMultiline(): String =
            "\"\"\"\n${replace("\"\"\"", "\\\"\\\"\\\"")}\n\"\"\""
    }
}
