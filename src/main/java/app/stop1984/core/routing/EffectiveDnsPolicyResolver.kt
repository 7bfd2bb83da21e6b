/*
 * Builds an EffectiveDnsPolicy for a DNS engine from a profile, a routing policy or a network
 * snapshot. Each public entry point picks a source, a route and an upstream list, then passes them
 * to validateAndBuild. validateAndBuild throws DnsPolicyRenderException when the list is empty or
 * holds a protocol the engine does not support, and adds bootstrap routes only for VPN routing.
 * Profile upstreams come from fields chosen by tunnel type and are parsed with a default protocol
 * and fallback defaults for that type.
 */
package app.stop1984.core.routing

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType

object EffectiveDnsPolicyResolver {
    /**
     * Always pairs the profile source with the VPN route; when networkContext is omitted, a fresh
     * NetworkContext is used.
     */
    fun resolveProfileDefault(
        profile: Profile,
        engine: DnsEngine,
        networkContext: NetworkContext = NetworkContext()
    ): EffectiveDnsPolicy {
        val source = DnsSource.PROFILE
        val route = DnsRoute.VPN
        return validateAndBuild(source, route, profileDnsUpstreams(profile), networkContext, engine)
    }

    /**
     * An empty system upstream list ends in SYSTEM_DNS_UNAVAILABLE rather than a policy with no
     * upstreams.
     */
    fun resolveSystemDirect(
        networkContext: NetworkContext,
        engine: DnsEngine
    ): EffectiveDnsPolicy {
        val source = DnsSource.SYSTEM
        val route = DnsRoute.DIRECT
        return validateAndBuild(
            source,
            route,
            networkContext.systemDnsUpstreams.distinctBy { it.canonicalValue },
            networkContext,
            engine
        )
    }

    fun resolve(
        profile: Profile,
        routingPolicy: EffectiveRoutingPolicy,
        networkContext: NetworkContext,
        engine: DnsEngine
    ): EffectiveDnsPolicy {
        // Fails before reading the dns settings, so an invalid routing policy never yields a DNS
        // result.
        if (!routingPolicy.isValid) {
            throw DnsPolicyRenderException(DnsPolicyRenderIssue.INVALID_ROUTING_POLICY)
        }
        val dns = routingPolicy.policy.dns
        val upstreams = when (dns.source) {
            DnsSource.PROFILE -> profileDnsUpstreams(profile)
            DnsSource.CUSTOM -> dns.customUpstreams.distinctBy { it.canonicalValue }
            DnsSource.SYSTEM -> networkContext.systemDnsUpstreams.distinctBy { it.canonicalValue }
        }
        return validateAndBuild(dns.source, dns.route, upstreams, networkContext, engine)
    }

    private fun validateAndBuild(
        source: DnsSource,
        route: DnsRoute,
        upstreams: List<DnsUpstream>,
        networkContext: NetworkContext,
        engine: DnsEngine
    ): EffectiveDnsPolicy {
        // Runs before the general empty check so that system failures report
        // SYSTEM_DNS_UNAVAILABLE; an empty CUSTOM list falls through to PROFILE_DNS_INVALID.
        if (source == DnsSource.SYSTEM && upstreams.isEmpty()) {
            throw DnsPolicyRenderException(DnsPolicyRenderIssue.SYSTEM_DNS_UNAVAILABLE)
        }
        if (upstreams.isEmpty()) {
            throw DnsPolicyRenderException(DnsPolicyRenderIssue.PROFILE_DNS_INVALID)
        }
        // A single unsupported upstream fails the whole policy, for example HTTPS3 under
        // TRUST_TUNNEL or STAMP under SING_BOX.
        if (upstreams.any { it.protocol !in supportedProtocols(engine) }) {
            throw DnsPolicyRenderException(DnsPolicyRenderIssue.DNS_PROTOCOL_UNSUPPORTED)
        }
        // Only VPN-routed DNS collects host routes for the system resolvers.
        val bootstrapRoutes = if (route == DnsRoute.VPN) {
            // Bootstrap routes always come from the system upstreams, whatever the DNS source;
            // entries that ipHostRoute maps to null are dropped.
            networkContext.systemDnsUpstreams.mapNotNull { it.ipHostRoute() }.distinct()
        } else {
            emptyList()
        }
        return EffectiveDnsPolicy(
            source = source,
            route = route,
            upstreams = upstreams,
            vpnRouteInclusions = bootstrapRoutes
        )
    }

    /**
     * Tunnel types without a branch give an empty list, which validateAndBuild turns into
     * PROFILE_DNS_INVALID.
     */
    private fun profileDnsUpstreams(profile: Profile): List<DnsUpstream> = when (profile.tunnelType) {
        TunnelType.NAIVE -> parseProfileValues(
            values = listOf(profile.profileDnsPrimary, profile.profileDnsFallback),
            defaultProtocol = DnsUpstreamProtocol.TLS,
            defaults = listOf("tls://1.1.1.1")
        )
        TunnelType.VLESS, TunnelType.SSH -> parseProfileValues(
            values = listOf(profile.profileDnsPrimary, profile.profileDnsFallback),
            defaultProtocol = DnsUpstreamProtocol.TCP,
            defaults = listOf("tcp://1.1.1.1")
        )
        // All TRUSTTUNNEL upstreams sit in one string split on commas and newlines; "a, b\n" gives
        // "a", " b" and "", which parseProfileValues trims and filters.
        TunnelType.TRUSTTUNNEL -> parseProfileValues(
            values = profile.trustTunnelDnsUpstreams.split(',', '\n'),
            defaultProtocol = DnsUpstreamProtocol.UDP,
            defaults = listOf("udp://94.140.14.14"),
            rejectLegacyGoogleDns = true
        )
        else -> emptyList()
    }

    private fun parseProfileValues(
        values: List<String>,
        defaultProtocol: DnsUpstreamProtocol,
        defaults: List<String>,
        rejectLegacyGoogleDns: Boolean = false
    ): List<DnsUpstream> {
        // Blank entries are dropped and, when the flag is set, so are entries that
        // isLegacyGoogleDns matches; if nothing is left, the defaults replace the list, so this
        // never returns an empty list.
        val candidates = values
            .map(String::trim)
            .filter(String::isNotEmpty)
            .filterNot { rejectLegacyGoogleDns && it.isLegacyGoogleDns() }
            .ifEmpty { defaults }
        return candidates.map { raw ->
            val explicit = if ("://" in raw) raw else "${defaultProtocol.value}://$raw"
            DnsUpstream.parse(explicit) ?: throw DnsPolicyRenderException(
                DnsPolicyRenderIssue.PROFILE_DNS_INVALID
            )
        }.distinctBy { it.canonicalValue }
    }

    /**
     * The two engine sets differ only in HTTPS3 and STAMP.
     */
    fun supportedProtocols(engine: DnsEngine): Set<DnsUpstreamProtocol> = when (engine) {
        DnsEngine.SING_BOX -> setOf(
            DnsUpstreamProtocol.UDP,
            DnsUpstreamProtocol.TCP,
            DnsUpstreamProtocol.TLS,
            DnsUpstreamProtocol.HTTPS,
            DnsUpstreamProtocol.HTTPS3,
            DnsUpstreamProtocol.QUIC
        )
        DnsEngine.TRUST_TUNNEL -> setOf(
            DnsUpstreamProtocol.UDP,
            DnsUpstreamProtocol.TCP,
            DnsUpstreamProtocol.TLS,
            DnsUpstreamProtocol.HTTPS,
            DnsUpstreamProtocol.QUIC,
            DnsUpstreamProtocol.STAMP
        )
    }

    /**
     * Matches substrings of the lowercased value, so a scheme, a port or a path around a listed
     * host still counts as a match.
     */
    private fun String.isLegacyGoogleDns(): Boolean {
        val value = trim().lowercase()
        return "dns.google" in value ||
            "8.8.8.8" in value ||
            "8.8.4.4" in value ||
            "2001:4860:4860::8888" in value ||
            "2001:4860:4860::8844" in value
    }
}
