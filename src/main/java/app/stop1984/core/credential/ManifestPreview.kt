/*
 * Module-internal connection preview; member ids form a set, so duplicates collapse.
 */
package app.stop1984.core.credential

internal data class ManifestPreview(
    val connectionId: String,
    val displayName: String,
    val countryCode: String?,
    val sortOrder: Int,
    val memberIds: Set<String>,
)
