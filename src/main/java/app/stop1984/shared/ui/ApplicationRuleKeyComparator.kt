/*
 * Orders application rules by their comparisonKey through compareValues, where a null key sorts
 * before any non-null key.
 */
package app.stop1984.shared.ui

import app.stop1984.core.routing.ApplicationRule
import kotlin.comparisons.compareValues

class ApplicationRuleKeyComparator<T> : Comparator<ApplicationRule> {
    override fun compare(a: ApplicationRule, b: ApplicationRule): Int =
        compareValues(a.comparisonKey, b.comparisonKey)
}
