/*
 * Bundles a rollback request, a source authority digest and an optional receipt, and toString
 * hides all of them.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

data class TargetOnlyRollbackIntent(
    val request: TargetOnlyManagedRollbackRequest,
    val sourceAuthorityDigest: String,
    val receipt: JsonObject? = null,
) {
    init {
        // The digest must be exactly 43 base64url characters, which is 32 bytes unpadded;
        // otherwise construction throws.
        require(sourceAuthorityDigest.matches(Regex("^[A-Za-z0-9_-]{43}$")))
    }

    override fun toString(): String = "TargetOnlyRollbackIntent(<redacted>)"
}
