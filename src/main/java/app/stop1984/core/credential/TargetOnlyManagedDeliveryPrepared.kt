/*
 * Holds the prepared transition's identifiers, digest and expiry together with the raw receipt
 * object.
 */
package app.stop1984.core.credential

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

data class TargetOnlyManagedDeliveryPrepared(
    val transitionId: String,
    val preparedBundleId: String,
    val preparedBundleDigest: String,
    val expiresAt: Instant,
    val receipt: JsonObject,
)
