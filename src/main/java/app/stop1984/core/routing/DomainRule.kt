/*
 * Parses a domain suffix rule into normalized ASCII form and matches domains equal to that suffix
 * or ending in a dot plus it; parse returns null for IP-like, single-label, over-long or malformed
 * names.
 */
package app.stop1984.core.routing

data class DomainRule private constructor(
 val suffix: String,
) {
 fun matches(domain: String): Boolean {
 val normalizedDomain = normalizeDomainToAscii(domain) ?: return false
 // For suffix example.com, "a.example.com" matches but "badexample.com" does not, because the dot
 // is required.
 return normalizedDomain == suffix || normalizedDomain.endsWith(".$suffix")
 }

 companion object {
 fun parse(value: String): DomainRule? {
 // The trailing dot is dropped first, so both "*.example.com." and ".example.com" reduce to
 // example.com.
 val normalized = value
 .trim()
 .removeSuffix(".")
 .removePrefix("*.")
 .removePrefix(".")
 val ascii = normalizeDomainToAscii(normalized) ?: return null
 // Names made only of digit labels (such as IPv4 literals) are not domain rules
 if (ascii.length > 253 || !ascii.contains('.') || ascii.split('.').all { it.all(Char::isDigit) }) {
 return null
 }

 val labelsAreValid = ascii.split('.').all { label ->
 label.isNotBlank() &&
 label.length <= 63 &&
 !label.startsWith('-') &&
 !label.endsWith('-') &&
 label.all { char -> char.isLetterOrDigit() || char == '-' }
 }
 return if (labelsAreValid) {
 DomainRule(ascii)
 } else {
 null
 }
 }
 }
}
