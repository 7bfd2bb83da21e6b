/*
 * Builds an EffectiveTrafficPolicy from the routing policy, the current network and the DNS
 * engine, and throws TrafficPolicyRenderException for any combination it cannot use. resolve
 * normalizes and filters the on-link prefixes, then either bypasses the local network or routes it
 * exclusively through the default gateway. It then collects the split-tunnel domains and
 * applications and asks EffectiveDnsPolicyResolver for the DNS policies. Every address passes
 * through DnsUpstream.parse, so later comparisons and sorting work on one text form.
 */
package app.stop1984.core.routing

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.SplitTunnelingMode

/**
 * Converts raw policy facts into an [EffectiveTrafficPolicy].
 */
object EffectiveTrafficPolicyResolver {
    /**
     * Multicast host routes that are only appended to the bypass list; isUnicastNetworkPrefix
     * would reject them as on-link prefixes.
     */
    val DISCOVERY_BYPASS_ROUTES =
        listOf(
            "224.0.0.251/32",
            "224.0.0.252/32",
            "ff02::1:3/128",
            "ff02::fb/128",
        )

    fun resolve(
        profile: Profile,
        routingPolicy: EffectiveRoutingPolicy,
        networkContext: NetworkContext,
        engine: DnsEngine,
    ): EffectiveTrafficPolicy {
        val policy = routingPolicy.policy
        val activeRules = policy.activeRules
        val networkPrefixes = networkContext.onLinkPrefixes.map {
            it.normalizeIpPrefix()
                ?: throw TrafficPolicyRenderException(
                    TrafficPolicyRenderIssue.INVALID_ON_LINK_PREFIX,
                )
        }
        // Drops host, multicast, loopback and unspecified prefixes; distinct and sorted keep the
        // output order stable.
        val unicastNetworkPrefixes = networkPrefixes.filter { it.isUnicastNetworkPrefix() }
        val onLinkPrefixes = unicastNetworkPrefixes.distinct().sorted()

        if (policy.bypassLocalNetwork && onLinkPrefixes.isEmpty()) {
            throw TrafficPolicyRenderException(TrafficPolicyRenderIssue.LOCAL_NETWORK_UNAVAILABLE)
        }
        val defaultGatewayRoute: String? =
            if (!policy.bypassLocalNetwork && onLinkPrefixes.isNotEmpty()) {
                networkContext.defaultGateway?.ipHostRoute()
                    ?: throw TrafficPolicyRenderException(
                        TrafficPolicyRenderIssue.DEFAULT_GATEWAY_UNAVAILABLE,
                    )
            } else {
                null
            }

        val domainSuffixes = if (policy.splitEnabled) {
            activeRules.domains.map { it.suffix }.distinct().sorted()
        } else {
            emptyList()
        }
        val selectedDns = EffectiveDnsPolicyResolver.resolve(
            profile = profile,
            routingPolicy = routingPolicy,
            networkContext = networkContext,
            engine = engine,
        )
        // Stays null when the split lists no domain, so the domain DNS fields are then null too.
        val domainDns = domainSuffixes.takeIf { it.isNotEmpty() }?.let {
            resolveDomainDns(
                profile = profile,
                selectedDns = selectedDns,
                networkContext = networkContext,
                engine = engine,
            )
        }
        // With TRUST_TUNNEL, a custom source for the direct resolver of excluded domains is
        // rejected.
        if (engine == DnsEngine.TRUST_TUNNEL && domainDns?.second?.source == DnsSource.CUSTOM) {
            throw TrafficPolicyRenderException(
                TrafficPolicyRenderIssue.TRUST_TUNNEL_CUSTOM_DIRECT_DOMAIN_DNS_UNSUPPORTED,
            )
        }

        // bypassRoutes and tunnelRouteInclusions never both hold prefixes: bypass mode lists the
        // prefixes plus the discovery routes, otherwise they go to tunnelRouteInclusions.
        return EffectiveTrafficPolicy(
            splitEnabled = policy.splitEnabled,
            splitMode = policy.splitMode,
            domainSuffixes = domainSuffixes,
            bypassRoutes = if (policy.bypassLocalNetwork) {
                (onLinkPrefixes + DISCOVERY_BYPASS_ROUTES).distinct()
            } else {
                emptyList()
            },
            tunnelRouteInclusions = if (policy.bypassLocalNetwork) emptyList() else onLinkPrefixes,
            gatewayRouteExclusion = defaultGatewayRoute,
            selectedDns = selectedDns,
            vpnDns = domainDns?.first,
            directDns = domainDns?.second,
            applicationPaths = if (policy.splitEnabled) {
                // Ordering by comparisonKey makes equal inputs give identical lists.
                activeRules.applications
                    .sortedBy { it.comparisonKey }
                    .map { it.path }
            } else {
                emptyList()
            },
        )
    }

    /**
     * Reuses selectedDns for whichever side its route already matches and resolves the other
     * side; the VPN side always has its VPN route inclusions cleared.
     */
    private fun resolveDomainDns(
        profile: Profile,
        selectedDns: EffectiveDnsPolicy,
        networkContext: NetworkContext,
        engine: DnsEngine,
    ): Pair<EffectiveDnsPolicy, EffectiveDnsPolicy> {
        val vpnDomainDns = if (selectedDns.route == DnsRoute.VPN) {
            selectedDns
        } else {
            EffectiveDnsPolicyResolver.resolveProfileDefault(
                profile = profile,
                engine = engine,
                networkContext = networkContext,
            )
        }.copy(vpnRouteInclusions = emptyList())
        val systemDirectDomainDns = if (selectedDns.route == DnsRoute.DIRECT) {
            selectedDns
        } else {
            EffectiveDnsPolicyResolver.resolveSystemDirect(
                networkContext = networkContext,
                engine = engine,
            )
        }
        return vpnDomainDns to systemDirectDomainDns
    }

    /**
     * Accepts only unpadded text with exactly one slash and a length within 0..32 for IPv4 or
     * 0..128 for IPv6; "fe80::/129" returns null.
     */
    private fun String.normalizeIpPrefix(): String? {
        val value = trim()
        if (value != this || value.count { it == '/' } != 1) return null
        val address = value.substringBefore('/')
        val prefixLength = value.substringAfter('/').toIntOrNull() ?: return null
        val normalizedAddress = normalizeIpAddress(address) ?: return null
        val maxPrefixLength = if (normalizedAddress.contains(':')) 128 else 32
        if (prefixLength !in 0..maxPrefixLength) return null
        return "$normalizedAddress/$prefixLength"
    }

    /**
     * Unspecified addresses give null; any other address gets /32 for IPv4 or /128 for IPv6.
     */
    private fun String.ipHostRoute(): String? {
        val value = trim()
        val address = normalizeIpAddress(value) ?: return null
        if (address == "0.0.0.0" || address == "::") return null
        return "$address/${if (address.contains(':')) 128 else 32}"
    }

    private fun normalizeIpAddress(value: String): String? {
        val upstream = (
            if (value.contains(':')) {
                // Brackets follow URI syntax for IPv6 literals, so their colons are not read as a
                // port separator.
                DnsUpstream.parse("udp://[$value]")
            } else {
                DnsUpstream.parse("udp://$value")
            }
            ) ?: return null
        return upstream.host
    }

    private fun String.isUnicastNetworkPrefix(): Boolean {
        val address = substringBefore('/')
        val prefixLength = substringAfter('/').toInt()
        if (address.contains(':')) {
            return prefixLength < 128 &&
                address != "::" &&
                !address.startsWith("ff", ignoreCase = true)
        }
        val firstOctet = address.substringBefore('.').toInt()
        return prefixLength < 32 && firstOctet in 1..223 && firstOctet != 127
    }
}
