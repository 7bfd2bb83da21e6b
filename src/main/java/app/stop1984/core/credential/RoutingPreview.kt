/*
 * Internal value pairing an enabled flag with a set of member IDs.
 */
package app.stop1984.core.credential

data class RoutingPreview(
    val enabled: Boolean,
    val memberIds: Set<String>,
)
