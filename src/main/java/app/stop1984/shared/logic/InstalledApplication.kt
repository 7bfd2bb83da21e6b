/*
 * Pairs an installed application's display name with its routing rule and source set.
 */
package app.stop1984.shared.logic

import app.stop1984.core.routing.ApplicationRule

data class InstalledApplication(
    val displayName: String,
    val rule: ApplicationRule,
    val sources: Set<String>
)
