/*
 * Decides whether a domain is itself a public suffix, using exact, wildcard and exception rules
 * parsed from Public Suffix List text. isPublicSuffix normalizes the domain to ASCII labels, takes
 * the label count of the longest matching rule and compares it with the domain's own count.
 * acceptsRegistrableDomain rejects a DomainRule whose suffix is such a suffix.
 */
package app.stop1984.core.routing

/** Public Suffix List wildcard/exception matching for DomainRule parsing. */
class PublicSuffixDatabase private constructor(
    private val exactRules: Set<String>,
    private val wildcardRules: Set<String>,
    private val exceptionRules: Set<String>,
) {
    fun isPublicSuffix(domain: String): Boolean {
        val normalized = normalizeDomainToAscii(domain.trim().removeSuffix("."))?.split('.') ?: return false
        if (normalized.any { it.isBlank() }) return false
        val exceptionLength = matchingRuleLabelCount(normalized, exceptionRules)
        return if (exceptionLength != null) {
            normalized.size == exceptionLength - 1
        } else {
            val exactLength = matchingRuleLabelCount(normalized, exactRules) ?: 0
            val wildcardLength = matchingWildcardLabelCount(normalized)
            // The 1 stands for the implicit default rule, so any single label counts as a suffix.
            normalized.size == maxOf(exactLength, wildcardLength, 1)
        }
    }

    fun acceptsRegistrableDomain(domain: String): Boolean {
        val rule = DomainRule.parse(domain) ?: return false
        return !isPublicSuffix(rule.suffix)
    }

    /**
     * A rule *.x covers one label before x, so a match counts one extra label. Start begins at 1
     * so that this label exists; for example, a.ck matching ck gives 2.
     */
    private fun matchingWildcardLabelCount(labels: List<String>): Int {
        var result = 0
        for (start in 1 until labels.size) {
            if (labels.drop(start).joinToString(".") in wildcardRules) {
                result = maxOf(result, labels.size - start + 1)
            }
        }
        return result
    }

    private fun matchingRuleLabelCount(labels: List<String>, rules: Set<String>): Int? {
        var result: Int? = null
        for (start in labels.indices) {
            if (labels.drop(start).joinToString(".") in rules) {
                result = maxOf(result ?: 0, labels.size - start)
            }
        }
        return result
    }

    companion object {
        fun parse(data: String): PublicSuffixDatabase {
            val exact = mutableSetOf<String>()
            val wildcard = mutableSetOf<String>()
            val exception = mutableSetOf<String>()
            data.lineSequence().forEach { rawLine ->
                val line = rawLine.substringBefore("//").trim()
                if (line.isEmpty()) return@forEach
                val target = when {
                    line.startsWith("!") -> exception
                    line.startsWith("*.") -> wildcard
                    else -> exact
                }
                val value = line.removePrefix("!").removePrefix("*.")
                normalizeDomainToAscii(value)?.let(target::add)
            }
            require(exact.isNotEmpty()) { "Public suffix data has no exact rules" }
            return PublicSuffixDatabase(exact, wildcard, exception)
        }
    }
}
