/*
 * Tracks one target-only prepare for a bound device as an immutable value that grows by copying.
 * It starts with the request, then gains a prepare receipt, then either a commit request or a
 * rollback authority followed by a rollback. Each with-method builds a new instance, so the init
 * checks rerun on every step and reject ids or digests that disagree with the binding or receipt.
 * withPrepared must come first, since every later stage needs a receipt.
 */
package app.stop1984.core.credential

import kotlin.time.Instant

class TargetOnlyPrepareIntent(
    val binding: ManagedProfilesBinding,
    val createdAt: Instant,
    val request: TargetOnlyManagedPrepareRequest,
    val prepared: TargetOnlyPrepareReceipt? = null,
    val commitRequest: TargetOnlyManagedCommitRequest? = null,
    val rollbackAuthority: TargetOnlyRollbackAuthority? = null,
    val rollback: TargetOnlyRollbackIntent? = null,
) {
    init {
        require(request.deviceId == binding.deviceId)
        // A commit request needs a receipt and must name the same device, transition, bundle id
        // and bundle digest, so it cannot commit a different preparation.
        commitRequest?.let { commit ->
            val receipt = requireNotNull(prepared)
            require(commit.deviceId == binding.deviceId)
            require(commit.transitionId == receipt.transitionId)
            require(commit.preparedBundleId == receipt.preparedBundleId)
            require(commit.preparedBundleDigest == receipt.preparedBundleDigest)
        }
        // A rollback authority is accepted only once a receipt exists.
        if (rollbackAuthority != null) {
            requireNotNull(prepared)
        }
        rollback?.let { rollback ->
            val receipt = requireNotNull(prepared)
            // Rollback and commit exclude each other, and rollback needs the authority set first.
            // For example, calling withRollback while a commit request is held throws
            // IllegalArgumentException.
            require(commitRequest == null && rollbackAuthority != null)
            require(
                rollback.request.deviceId == binding.deviceId &&
                    rollback.request.transitionId == receipt.transitionId,
            )
            require(
                rollback.request.preparedBundleId == receipt.preparedBundleId &&
                    rollback.request.preparedBundleDigest == receipt.preparedBundleDigest,
            )
        }
    }

    /**
     * A new delivery replaces the receipt and drops the commit request, authority and rollback,
     * since those were checked against the old receipt.
     */
    fun withPrepared(value: TargetOnlyManagedDeliveryPrepared): TargetOnlyPrepareIntent = TargetOnlyPrepareIntent(
        binding = binding,
        createdAt = createdAt,
        request = request,
        prepared = TargetOnlyPrepareReceipt(
            transitionId = value.transitionId,
            preparedBundleId = value.preparedBundleId,
            preparedBundleDigest = value.preparedBundleDigest,
            expiresAt = value.expiresAt,
            receipt = value.receipt,
        ),
        commitRequest = null,
        rollbackAuthority = null,
        rollback = null,
    )

    fun withCommitRequest(value: TargetOnlyManagedCommitRequest): TargetOnlyPrepareIntent {
        val receipt = requireNotNull(prepared)
        require(
            value.transitionId == receipt.transitionId &&
                value.preparedBundleId == receipt.preparedBundleId &&
                value.preparedBundleDigest == receipt.preparedBundleDigest,
        )
        require(rollback == null)
        // The rollback argument is omitted here, so it takes its default of null.
        return TargetOnlyPrepareIntent(binding, createdAt, request, receipt, value, rollbackAuthority)
    }

    /**
     * Any rollback is kept, and the init checks accept it because the commit request is now null.
     */
    fun withoutCommitRequest(): TargetOnlyPrepareIntent =
        TargetOnlyPrepareIntent(binding, createdAt, request, prepared, null, rollbackAuthority, rollback)

    fun withRollbackAuthority(
        authority: TargetOnlyRollbackAuthority,
    ): TargetOnlyPrepareIntent =
        TargetOnlyPrepareIntent(binding, createdAt, request, prepared, commitRequest, authority, rollback)

    fun withRollback(value: TargetOnlyRollbackIntent): TargetOnlyPrepareIntent =
        TargetOnlyPrepareIntent(binding, createdAt, request, prepared, commitRequest, rollbackAuthority, value)

    /**
     * The rollbackAuthority is left out of this text.
     */
    override fun toString(): String =
        "TargetOnlyPrepareIntent(binding=$binding, createdAt=$createdAt, request=$request, " +
            "prepared=$prepared, commitRequest=$commitRequest, rollback=$rollback)"
}
