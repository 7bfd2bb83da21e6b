/*
 * Rolls back a prepared target-only delivery against the stored pending intent. The source
 * authority is checked first, and the target broker must be idle. If no receipt is stored yet, a
 * signed rollback receipt is requested and saved before the broker sees it. The broker then
 * accepts the rollback, and a fresh status read must confirm it before the stored intent and the
 * connected evidence are cleared. Every outcome becomes a Failed or Retryable result tagged
 * "rollback", or a RolledBack result.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData
import kotlin.time.Instant

class WindowsTargetOnlyDeliveryCoordinator(
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val deliveryApi: TargetOnlyManagedDeliveryApi,
    private val targetBroker: ManagedTargetBroker,
    private val clock: () -> Instant
) : WindowsTargetOnlyConnector {
    /**
     * Reset to null only once a rollback has been confirmed by a fresh broker status.
     */
    private var connectedEvidence: PreparedConnectEvidence? = null

    private suspend fun advanceRollbackLocked(binding: ManagedProfilesBinding,

        source: IpcV3ResponseData.ManagedTargetAuthorityStatus, pending: TargetOnlyPrepareIntent): WindowsTargetOnlyDeliveryResult {
        // Each requireNotNull throws IllegalArgumentException if the pending intent lacks that
        // part, so callers must pass an intent that already carries its rollback data.
        val rollback = requireNotNull(pending.rollback)
        val prepared = requireNotNull(pending.prepared)
        val authority = requireNotNull(pending.rollbackAuthority)
        // The source digest must equal the recorded base only while the source is still prepared;
        // an already rolled_back source skips that comparison.
        val acceptedSourceState = source.authorityState == "prepared"
        if (pending.binding != binding ||
            source.minimumDeliveryMode != "legacy_plaintext" ||
            source.authorityState !in setOf("prepared", "rolled_back") ||
            !source.matchesPreparedReceipt(prepared) ||
            (acceptedSourceState &&
                source.authorityDigest != rollback.sourceAuthorityDigest)) {
            return rollbackFailure("PREPARE_AUTHORITY_MISMATCH")
        }
        // Checked before any network call, so a busy broker causes no rollback request.
        if (!targetBroker.rollbackIdle()) {
            return rollbackRetry("MANAGED_ROLLBACK_REQUIRES_IDLE")
        }
        val receipt = rollback.receipt ?: run {
            // Without a stored receipt, the rollback can only be requested while the source is still prepared.
            if (source.authorityState != "prepared") {
                return rollbackFailure("ROLLBACK_RECEIPT_MISSING")
            }
            when (
                val result = deliveryApi.rollbackExact(rollback.request)
            ) {
                is ManagedDeliveryHttpResult.Success -> result.value.receipt.also { signed ->
                    val advanced = pending.withRollback(rollback.copy(receipt = signed))
                    // The signed receipt is persisted before the broker accepts it, so a later
                    // retry takes the stored receipt and skips the request.
                    if (!saveRollbackState(advanced)) {
                        return rollbackFailure("LOCAL_STATE_WRITE_FAILED")
                    }
                }

                is ManagedDeliveryHttpResult.Rejected -> {
                    // An invalid transition past the prepared expiry leads to a
                    // reconciliation-only refresh instead of a failure.
                    if (result.code == "MANAGED_DELIVERY_TRANSITION_INVALID" &&
                        clock() >= prepared.expiresAt
                    ) {
                        return refreshLocked(
                            binding = binding,
                            source = source,
                            reconciliationOnly = true
                        )
                    }
                    // The server's retryable flag decides between Retryable and Failed, and the
                    // server's code is passed on unchanged.
                    return if (result.retryable) {
                        rollbackRetry(result.code)
                    } else {
                        rollbackFailure(result.code)
                    }
                }

                ManagedDeliveryHttpResult.Unreachable -> {
                    return rollbackRetry("CONTROL_PLANE_UNAVAILABLE")
                }

                ManagedDeliveryHttpResult.InvalidResponse ->
                    return rollbackFailure("INVALID_RESPONSE")
            }
        }
        // The requested base is the digest recorded at prepare time, not the current source
        // digest.
        val accepted = when (
            val result = targetBroker.acceptRollback(
                binding = binding,
                authority = authority,
                requestedBase = rollback.sourceAuthorityDigest,
                receipt = receipt
            )
        ) {
            is CredentialBrokerResult.Success -> result.value
            is CredentialBrokerResult.Rejected ->
                return deliveryFailure(result, "rollback")
            CredentialBrokerResult.Unavailable ->
                return rollbackRetry("LOCAL_AUTHORITY_UNAVAILABLE")
            CredentialBrokerResult.InvalidResponse ->
                return rollbackFailure("INVALID_RESPONSE")
        }
        // The acceptance must report rolled_back and legacy_plaintext. Its bundle id, revision and
        // digest must match the source, and its source digest must equal the current source's
        // digest.
        if (accepted.operation != "rolled_back" ||
            accepted.authorityState != "rolled_back" ||
            accepted.sourceAuthorityDigest != source.authorityDigest ||
            accepted.deliveryMode != "legacy_plaintext" ||
            accepted.minimumDeliveryMode != "legacy_plaintext" ||
            accepted.bundleId != source.bundleId ||
            accepted.bundleRevision != source.bundleRevision ||
            accepted.bundleDigest != source.bundleDigest) {
            return rollbackFailure("INVALID_RESPONSE")
        }
        return when (
            val result = targetBroker.status(binding)
        ) {
            is CredentialBrokerResult.Success -> {
                val current = result.value
                // A separate status read must show rolled_back with the accepted target digest
                // before anything local is cleared.
                if (current.authorityState == "rolled_back" &&
                    current.authorityDigest ==
                    accepted.targetAuthorityDigest &&
                    current.matchesPreparedReceipt(prepared)) {
                    // Saving null removes the pending intent; if that write fails,
                    // connectedEvidence stays as it was.
                    if (!saveRollbackState(null)) {
                        return rollbackFailure("LOCAL_STATE_WRITE_FAILED")
                    }
                    connectedEvidence = null
                    WindowsTargetOnlyDeliveryResult.RolledBack(current)
                } else {
                    rollbackFailure("PREPARE_AUTHORITY_MISMATCH")
                }
            }

            is CredentialBrokerResult.Rejected -> deliveryFailure(
                result,
                "rollback"
            )
            CredentialBrokerResult.Unavailable ->
                rollbackRetry("LOCAL_AUTHORITY_UNAVAILABLE")
            CredentialBrokerResult.InvalidResponse ->
                rollbackFailure("INVALID_RESPONSE")
        }
    }

    /**
     * runCatching turns any exception from the store into false, and callers report that as
     * LOCAL_STATE_WRITE_FAILED.
     */
    private fun saveRollbackState(intent: TargetOnlyPrepareIntent?): Boolean =
        runCatching {
            intentStore.save(intent)
        }.isSuccess

    private fun rollbackFailure(code: String) =
        WindowsTargetOnlyDeliveryResult.Failed("rollback", code)

    private fun rollbackRetry(code: String) =
        WindowsTargetOnlyDeliveryResult.Retryable("rollback", code)

}
