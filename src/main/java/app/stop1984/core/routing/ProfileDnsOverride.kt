/*
 * Turns one profile's DNS choice into a concrete DnsPolicy, with the application's policy passed
 * in for the APPLICATION case. Only the mode picks the branch. customRoute and customUpstreams are
 * read only in CUSTOM mode and are ignored otherwise.
 */
package app.stop1984.core.routing

/**
 * DNS preference for one server/profile. Unlike app split tunneling, this is
 * replaced as a normalized object instead of merged field-by-field: a profile
 * can explicitly use system DNS through the direct route without falling back
 * to the application's general DNS route.
 */
data class ProfileDnsOverride(
    val mode: ProfileDnsOverrideMode,
    val customRoute: DnsRoute = DnsRoute.VPN,
    val customUpstreams: List<DnsUpstream> = emptyList(),
) {
    fun toDnsPolicy(applicationDns: DnsPolicy): DnsPolicy = when (mode) {
        // PROFILE gives a default DnsPolicy here, not the application's policy, so the lower
        // layer's defaults apply.
        ProfileDnsOverrideMode.PROFILE -> DnsPolicy()
        ProfileDnsOverrideMode.APPLICATION -> applicationDns
        ProfileDnsOverrideMode.SYSTEM -> DnsPolicy(
            source = DnsSource.SYSTEM,
            route = DnsRoute.DIRECT,
        )
        ProfileDnsOverrideMode.CUSTOM -> DnsPolicy(
            source = DnsSource.CUSTOM,
            route = customRoute,
            // Duplicate upstreams are dropped by their canonical form.
            customUpstreams = customUpstreams.distinctBy { it.canonicalValue },
        )
    }
}
