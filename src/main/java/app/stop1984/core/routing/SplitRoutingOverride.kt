/*
 * Carries the split-tunneling fields of a RoutingPolicy: enabled flag, mode, allow and disallow
 * rule sets, and local bypass, without DNS.
 */
package app.stop1984.core.routing

import app.stop1984.core.profile.SplitTunnelingMode

data class SplitRoutingOverride(
    val enabled: Boolean = false,
    val mode: SplitTunnelingMode = SplitTunnelingMode.ALLOW,
    val onlyRules: SplitRuleSet = SplitRuleSet(),
    val exceptRules: SplitRuleSet = SplitRuleSet(),
    val bypassLocalNetwork: Boolean = false,
)
