/*
 * Records a committed transition: the prepared and committed bundle ids with their digests, plus
 * the raw JSON receipt.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

data class ManagedDeliveryCommitted(
    val transitionId: String,
    val preparedBundleId: String,
    val preparedBundleDigest: String,
    val committedBundleId: String,
    val committedBundleDigest: String,
    val receipt: JsonObject,
)
