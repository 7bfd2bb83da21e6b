/*
 * Snapshot of the physical network that the resolvers read; every field defaults to null or empty.
 */
package app.stop1984.core.routing

data class NetworkContext(
    /** Index of the active physical network interface, or null when unknown. */
    val physicalInterfaceIndex: Int? = null,
    /** Default gateway address, or null when unknown. */
    val defaultGateway: String? = null,
    /** System DNS resolver upstreams. */
    val systemDnsUpstreams: List<DnsUpstream> = emptyList(),
    /** On-link network prefixes. */
    val onLinkPrefixes: List<String> = emptyList(),
)
