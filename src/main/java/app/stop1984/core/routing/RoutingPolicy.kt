/*
 * Holds the routing choices: whether split tunneling is on, its mode with separate allow and
 * disallow rule sets, local-network bypass and the DNS policy.
 */
package app.stop1984.core.routing

import app.stop1984.core.profile.SplitTunnelingMode

data class RoutingPolicy(
    val splitEnabled: Boolean = false,
    val splitMode: SplitTunnelingMode = SplitTunnelingMode.ALLOW,
    val onlyRules: SplitRuleSet = SplitRuleSet(),
    val exceptRules: SplitRuleSet = SplitRuleSet(),
    val bypassLocalNetwork: Boolean = false,
    val dns: DnsPolicy = DnsPolicy(),
) {
    /** The rule set for the current mode: [onlyRules] when allowing, [exceptRules] when disallowing. */
    val activeRules: SplitRuleSet
        get() = when (splitMode) {
            // Changing splitMode alone switches which set is active, and the inactive set keeps
            // its contents.
            SplitTunnelingMode.ALLOW -> onlyRules
            SplitTunnelingMode.DISALLOW -> exceptRules
        }
}
