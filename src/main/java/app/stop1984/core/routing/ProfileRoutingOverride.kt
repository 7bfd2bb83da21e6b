/*
 * Holds a profile's optional split and DNS overrides; a null field leaves that part at its
 * inherited value.
 */
package app.stop1984.core.routing

/**
 * Per-server/profile override is limited to local network policy. Route,
 * bypass addresses and domains remain application-level settings.
 */
data class ProfileRoutingOverride(
    val split: SplitRoutingOverride? = null,
    val dns: ProfileDnsOverride? = null,
) {
    val isEmpty: Boolean get() = split == null && dns == null
}
