/*
 * Holds one connection's id, display name, optional country, order and enabled flag.
 */
package app.stop1984.core.credential

data class ManagedConnectionPreview(
    val connectionId: String,
    val displayName: String,
    val countryCode: String?,
    val sortOrder: Int,
    val enabled: Boolean,
)
