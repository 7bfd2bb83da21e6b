/*
 * Wraps a RoutingPolicy with its sources, lock flags and issues; it is valid only when issues is
 * empty.
 */
package app.stop1984.core.routing

data class EffectiveRoutingPolicy(
    val policy: RoutingPolicy,
    val splitSource: PolicySource,
    val dnsSource: PolicySource,
    val splitOverrideLocked: Boolean,
    val dnsOverrideLocked: Boolean,
    val issues: Set<RoutingPolicyIssue>
) {
    val isValid: Boolean
        get() = issues.isEmpty()
}
