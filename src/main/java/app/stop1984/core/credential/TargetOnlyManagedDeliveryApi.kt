/*
 * Declares suspend calls that send exact prepare, commit and rollback requests and wrap each
 * outcome in ManagedDeliveryHttpResult; rollback returns InvalidResponse unless an implementation
 * overrides it.
 */
package app.stop1984.core.credential

interface TargetOnlyManagedDeliveryApi {
    suspend fun prepareExact(
        request: TargetOnlyManagedPrepareRequest,
    ): ManagedDeliveryHttpResult<TargetOnlyManagedDeliveryPrepared>

    suspend fun commitExact(
        request: TargetOnlyManagedCommitRequest,
    ): ManagedDeliveryHttpResult<ManagedDeliveryCommitted>

    suspend fun rollbackExact(
        request: TargetOnlyManagedRollbackRequest,
    ): ManagedDeliveryHttpResult<ManagedDeliveryRolledBack> =
        ManagedDeliveryHttpResult.InvalidResponse
}
