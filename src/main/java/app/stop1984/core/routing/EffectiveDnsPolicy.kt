/*
 * Bundles the selected DNS source, route, upstream servers and any VPN route inclusions.
 */
package app.stop1984.core.routing

data class EffectiveDnsPolicy(
 val source: DnsSource,
 val route: DnsRoute,
 val upstreams: List<DnsUpstream>,
 val vpnRouteInclusions: List<String> = emptyList(),
)
