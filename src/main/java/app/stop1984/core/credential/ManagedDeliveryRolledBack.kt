/*
 * Holds an abandoned delivery's transition id, bundle id, bundle digest and receipt JSON.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

data class ManagedDeliveryRolledBack(
  val transitionId: String,
  val abandonedBundleId: String,
  val abandonedBundleDigest: String,
  val receipt: JsonObject,
)
