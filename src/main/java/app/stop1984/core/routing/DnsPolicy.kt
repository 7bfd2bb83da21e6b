/*
 * Groups DNS settings; by default it uses profile DNS routed via VPN, with no custom upstreams.
 */
package app.stop1984.core.routing

data class DnsPolicy(
    val source: DnsSource = DnsSource.PROFILE,
    val route: DnsRoute = DnsRoute.VPN,
    val customUpstreams: List<DnsUpstream> = emptyList(),
)
