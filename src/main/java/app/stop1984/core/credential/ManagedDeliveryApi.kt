/*
 * Declares the suspending managed delivery steps: prepare starts a change, then commit or rollback
 * name a transition, prepared bundle id and digest, each under device auth and an idempotency key.
 */
package app.stop1984.core.credential

interface ManagedDeliveryApi {
    suspend fun prepare(
        auth: CredentialDeviceAuth,
        idempotencyKey: String,
    ): ManagedDeliveryHttpResult<ManagedDeliveryPrepared>

    suspend fun commit(
        auth: CredentialDeviceAuth,
        idempotencyKey: String,
        transitionId: String,
        preparedBundleId: String,
        preparedBundleDigest: String,
    ): ManagedDeliveryHttpResult<ManagedDeliveryCommitted>

    /**
     * Unlike commit, rollback carries a reason, which rollbackBody requires to be trimmed,
     * non-blank, at most 240 characters and free of control characters.
     */
    suspend fun rollback(
        auth: CredentialDeviceAuth,
        idempotencyKey: String,
        transitionId: String,
        preparedBundleId: String,
        preparedBundleDigest: String,
        reason: String,
    ): ManagedDeliveryHttpResult<ManagedDeliveryRolledBack>
}
