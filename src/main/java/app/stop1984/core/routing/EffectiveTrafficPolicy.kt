/*
 * Bundles the resolved split-tunneling settings and derives from splitEnabled and splitMode which
 * outbound domain, application and unmatched traffic should take, plus route exclusions for direct
 * DNS.
 */
package app.stop1984.core.routing

import app.stop1984.core.profile.SplitTunnelingMode

data class EffectiveTrafficPolicy(
    val splitEnabled: Boolean,
    val splitMode: SplitTunnelingMode,
    val domainSuffixes: List<String>,
    val bypassRoutes: List<String>,
    val tunnelRouteInclusions: List<String>,
    val gatewayRouteExclusion: String?,
    val selectedDns: EffectiveDnsPolicy,
    val vpnDns: EffectiveDnsPolicy? = null,
    val directDns: EffectiveDnsPolicy? = null,
    val applicationPaths: List<String> = emptyList()
) {
    val domainRoutingEnabled: Boolean
        get() = splitEnabled && domainSuffixes.isNotEmpty()

    val domainOutboundUsesVpn: Boolean
        get() = splitMode == SplitTunnelingMode.ALLOW

    val applicationRoutingEnabled: Boolean
        get() = splitEnabled && applicationPaths.isNotEmpty()

    val applicationOutboundUsesVpn: Boolean
        get() = splitMode == SplitTunnelingMode.ALLOW

    /**
     * Unmatched traffic uses the VPN when splitting is off or in DISALLOW mode; in ALLOW mode, the
     * listed domains and apps use the VPN instead.
     */
    val finalOutboundUsesVpn: Boolean
        get() = !splitEnabled || splitMode == SplitTunnelingMode.DISALLOW

    // With app routing in ALLOW mode, traffic not matched by any rule still goes through the VPN.
    val finalTrafficOutboundUsesVpn: Boolean
        get() = finalOutboundUsesVpn || (applicationRoutingEnabled && splitMode == SplitTunnelingMode.ALLOW)

    fun directDnsRouteExclusions(): List<String> {
        // Prefers the explicit directDns, falls back to selectedDns only when its route is DIRECT,
        // and yields an empty list when neither applies.
        return (directDns ?: selectedDns.takeIf { it.route == DnsRoute.DIRECT })
            ?.directIpRouteExclusions()
            .orEmpty()
    }
}
