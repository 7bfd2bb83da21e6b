/*
 * Holds one snapshot of a device's managed delivery transition, and the constructor rejects any
 * mix of fields the transition cannot be in. A pending mutation, a prepared transition, a
 * committed bundle and a rollback receipt may only appear together in the combinations these
 * checks allow.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

data class WindowsManagedTransitionState(
    val deviceId: String? = null,
    val pendingMutation: ManagedDeliveryMutationIntent? = null,
    val prepared: ManagedPreparedTransition? = null,
    val committedBundleId: String? = null,
    val committedBundleDigest: String? = null,
    val rollbackReceipt: JsonObject? = null,
) {
    init {
        // A null device id marks the empty state, so every other field must be null too; the
        // all-default constructor builds exactly this.
        if (deviceId == null) {
            require(
                pendingMutation == null &&
                    prepared == null &&
                    committedBundleId == null &&
                    committedBundleDigest == null &&
                    rollbackReceipt == null,
            )
        } else {
            require(DEVICE_ID.matches(deviceId))
            // The committed digest is left out here because the paired check below ties it to the
            // committed bundle id.
            require(
                !(pendingMutation == null &&
                    prepared == null &&
                    committedBundleId == null &&
                    rollbackReceipt == null),
            )
        }
        // A prepared transition must be bound to the same device as the state holding it.
        if (prepared != null) require(deviceId == prepared.binding.deviceId)
        pendingMutation?.let { intent ->
            require(deviceId == intent.deviceId)
            require(intent.idempotencyKey.length in 1..64 && REQUEST_ID.matches(intent.idempotencyKey))
            // Each intent needs the state it acts on: Commit and Rollback must carry a prepared
            // value equal to the one held here.
            when (intent) {
                is ManagedDeliveryMutationIntent.Prepare -> {
                    // Prepare may only start when nothing is prepared, committed or rolled back.
                    require(prepared == null && committedBundleId == null && rollbackReceipt == null)
                    require(deviceId == intent.binding.deviceId)
                    require(
                        CONNECTION_ID.matches(intent.connectionId) &&
                            BASE64URL_256.matches(intent.localPolicyDigest),
                    )
                }
                is ManagedDeliveryMutationIntent.Commit ->
                    require(prepared == intent.prepared && rollbackReceipt == null)
                is ManagedDeliveryMutationIntent.Rollback -> {
                    // Rollback is only allowed before any commit.
                    require(prepared == intent.prepared && committedBundleId == null && rollbackReceipt == null)
                    require(
                        intent.reason.isNotBlank() &&
                            intent.reason.length <= 240 &&
                            intent.reason.none(Character::isISOControl),
                    )
                }
            }
        }
        // The bundle id and its digest are set or cleared together.
        require((committedBundleId == null) == (committedBundleDigest == null))
        committedBundleId?.let {
            // A committed state keeps its prepared transition, and has no pending mutation or
            // receipt.
            require(prepared != null && pendingMutation == null && rollbackReceipt == null)
            require(BUNDLE_ID.matches(it) && BASE64URL_256.matches(requireNotNull(committedBundleDigest)))
        }
        // A rollback receipt also keeps the prepared transition and rules out a pending mutation
        // and a commit.
        rollbackReceipt?.let { require(prepared != null && pendingMutation == null && committedBundleId == null) }
    }
}
