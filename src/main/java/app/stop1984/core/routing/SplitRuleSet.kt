/*
 * Groups application and domain rules; the sets drop rules that are equal.
 */
package app.stop1984.core.routing

data class SplitRuleSet(
    val applications: Set<ApplicationRule> = emptySet(),
    val domains: Set<DomainRule> = emptySet(),
)
