/*
 * Holds what a prepare step returned. Construction fails unless the transition and bundle ids
 * carry their trs_ or bnd_ prefix and a 22-character tail.
 */
package app.stop1984.core.credential

import kotlin.time.Instant

import kotlinx.serialization.json.JsonObject

data class TargetOnlyPrepareReceipt(
    val transitionId: String,
    val preparedBundleId: String,
    val preparedBundleDigest: String,
    val expiresAt: Instant,
    val receipt: JsonObject,
) {
    init {
        require(transitionId.matches(Regex("^trs_[A-Za-z0-9_-]{22}$")))
        require(preparedBundleId.matches(Regex("^bnd_[A-Za-z0-9_-]{22}$")))
        require(preparedBundleDigest.matches(Regex("^[A-Za-z0-9_-]{43}$")))
    }
}
