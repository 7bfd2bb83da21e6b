/*
 * Describes the three mutations a device can request for managed delivery: preparing a transition
 * from a profiles binding, and committing or rolling back an already prepared transition.
 */
package app.stop1984.core.credential

sealed interface ManagedDeliveryMutationIntent {
    /**
     * Every intent carries an idempotency key and a device id, so callers can read both through
     * the interface without checking the variant.
     */
    val idempotencyKey: String
    val deviceId: String

    data class Prepare(
        override val idempotencyKey: String,
        override val deviceId: String,
        val binding: ManagedProfilesBinding,
        val connectionId: String,
        val localPolicyDigest: String,
    ) : ManagedDeliveryMutationIntent

    data class Commit(
        override val idempotencyKey: String,
        override val deviceId: String,
        val prepared: ManagedPreparedTransition,
    ) : ManagedDeliveryMutationIntent

    data class Rollback(
        override val idempotencyKey: String,
        override val deviceId: String,
        val prepared: ManagedPreparedTransition,
        val reason: String,
    ) : ManagedDeliveryMutationIntent
}
