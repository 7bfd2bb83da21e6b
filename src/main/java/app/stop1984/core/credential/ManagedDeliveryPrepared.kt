/*
 * Holds a prepared delivery's transition id, bundle id, bundle digest and receipt JSON.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

data class ManagedDeliveryPrepared(
  val transitionId: String,
  val preparedBundleId: String,
  val preparedBundleDigest: String,
  val receipt: JsonObject,
)
