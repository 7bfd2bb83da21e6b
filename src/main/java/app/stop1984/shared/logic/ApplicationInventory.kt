/*
 * Keeps applications whose lowercased name and rule path together contain every
 * whitespace-separated query term.
 */
package app.stop1984.shared.logic

fun filterInstalledApplications(applications: List<InstalledApplication>, query: String): List<InstalledApplication> {
    val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // A blank query yields no terms, so the list returns unchanged.
    if (terms.isEmpty()) return applications
    return applications.filter { application ->
        val searchable = "${application.displayName} ${application.rule.path}".lowercase()
        terms.all(searchable::contains)
    }
}
