/*
 * Moves a Windows target-only managed delivery from a stored prepare intent through rollout
 * admission to an exact commit, and turns each outcome into a result that means fail, retry now or
 * retry at an instant. advancePreparedLocked loads the persisted intent and checks it against the
 * binding and the authority status. It hands off to refreshLocked when connect evidence is missing
 * or the receipt has expired; otherwise it asks for ENFORCE admission, then builds or reuses a
 * commit request and sends it. retireReconciledPrepare clears the stored intent only when it still
 * equals the caller's copy. connectedEvidence is the in-memory state both paths rely on.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData
import kotlin.time.Instant

class WindowsTargetOnlyDeliveryCoordinator(
    private val rolloutAdmission: RolloutAdmissionAdvance,
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val deliveryApi: TargetOnlyManagedDeliveryApi,
    private val idGenerator: ManagedTransitionIdGenerator,
    private val digest: ManagedTransitionDigest,
    private val clock: () -> Instant,
    private val log: (String) -> Unit,
) : WindowsTargetOnlyConnector {
    /**
     * Held only in memory, so a new instance starts with none; a null or non-matching value makes
     * advancePreparedLocked refresh instead of committing.
     */
    private var connectedEvidence: PreparedConnectEvidence? = null

    // Clears the stored prepare only while it is still the expected, never-committed one.
    private fun retireReconciledPrepare(intent: TargetOnlyPrepareIntent): WindowsTargetOnlyDeliveryResult {
        // Any Throwable from the store is turned into a LOCAL_STATE_INVALID result instead of
        // propagating.
        val current = try {
            intentStore.load()
        } catch (_: Throwable) {
            return WindowsTargetOnlyDeliveryResult.Failed(
                stage = "prepare_store",
                code = "LOCAL_STATE_INVALID",
            )
        }
        // All five checks must pass; a stored commitRequest blocks retiring because, being
        // persisted before sending, it may already have reached the server.
        if (
            current == null ||
            current.binding != intent.binding ||
            current.prepared != intent.prepared ||
            current.request.requestDigest != intent.request.requestDigest ||
            current.request.idempotencyKey != intent.request.idempotencyKey ||
            current.commitRequest != null
        ) {
            return WindowsTargetOnlyDeliveryResult.Failed(
                stage = "prepare_store",
                code = "PREPARE_AUTHORITY_MISMATCH",
            )
        }
        try {
            intentStore.save(null)
        } catch (_: Throwable) {
            return WindowsTargetOnlyDeliveryResult.Failed(
                stage = "prepare_store",
                code = "LOCAL_STATE_WRITE_FAILED",
            )
        }
        log("expired never-staged prepare reconciled with signed legacy authority")
        // A successful clear is still reported as Retryable, not as success, so the caller runs
        // another pass.
        return WindowsTargetOnlyDeliveryResult.Retryable(
            stage = "prepare",
            code = "EXPIRED_NEVER_STAGED_PREPARE",
        )
    }

    private suspend fun advancePreparedLocked(
        binding: ManagedProfilesBinding,
        status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
    ): WindowsTargetOnlyDeliveryResult {
        // An absent intent (PREPARE_INTENT_MISSING) is reported apart from an unreadable one
        // (LOCAL_STATE_INVALID).
        val intent = try {
            intentStore.load()
                ?: return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "PREPARE_INTENT_MISSING")
        } catch (_: Throwable) {
            return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "LOCAL_STATE_INVALID")
        }
        val receipt = intent.prepared
            ?: return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "PREPARE_RECEIPT_MISSING")
        // Both the local binding and the server-reported status must agree with the stored receipt
        // before anything is sent.
        if (intent.binding != binding || !status.matchesPreparedReceipt(receipt)) {
            return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "PREPARE_AUTHORITY_MISMATCH")
        }
        // Without matching connect evidence, or once the receipt has expired, fall back to a refresh.
        val evidence = connectedEvidence
        if (
            evidence?.matches(binding, status) != true ||
            clock() >= receipt.expiresAt
        ) {
            // Dropping the evidence means later calls also refresh until new evidence matches.
            connectedEvidence = null
            return refreshLocked(binding, status)
        }
        // Every admission outcome except Admitted ends the call; a RetryAt is capped at the
        // receipt expiry, so admission at 10:05 with a receipt expiring at 10:03 yields RetryAt
        // 10:03.
        when (val admission = rolloutAdmission.advance(RolloutAdmissionKind.ENFORCE, binding.deviceId)) {
            is RolloutAdmissionAdvanceResult.NotAdmitted -> {
                return admission.waitingWithin(clock(), receipt.expiresAt)
            }
            is RolloutAdmissionAdvanceResult.RetryAt -> {
                return WindowsTargetOnlyDeliveryResult.RetryAt(
                    minOf(admission.instant, receipt.expiresAt),
                    "enforce_admission",
                    admission.code,
                )
            }
            is RolloutAdmissionAdvanceResult.Retryable -> {
                return WindowsTargetOnlyDeliveryResult.Retryable(admission.stage, admission.code)
            }
            is RolloutAdmissionAdvanceResult.Failed -> {
                return WindowsTargetOnlyDeliveryResult.Failed(admission.stage, admission.code)
            }
            is RolloutAdmissionAdvanceResult.Admitted -> Unit
        }
        // Expiry is checked again because time may have passed while admission ran.
        if (clock() >= receipt.expiresAt) {
            connectedEvidence = null
            return WindowsTargetOnlyDeliveryResult.Failed("commit", "PREPARE_RECEIPT_EXPIRED")
        }
        // No current device session is treated as temporary, so the caller retries.
        val auth = currentAuth(binding)
            ?: return WindowsTargetOnlyDeliveryResult.Retryable("commit", "DEVICE_SESSION_UNAVAILABLE")
        // A new commit request is persisted before it is sent, so a retry reuses it.
        val commitRequest = intent.commitRequest ?: TargetOnlyManagedCommitRequest.create(
            auth = auth,
            requestId = idGenerator.nextRequestId(),
            receipt = receipt,
            digest = digest,
        ).also { request ->
            try {
                intentStore.save(intent.withCommitRequest(request))
            } catch (_: Throwable) {
                return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "LOCAL_STATE_WRITE_FAILED")
            }
        }
        // Only a successful commit goes on to refreshLocked; all other outcomes end here.
        return when (val committed = deliveryApi.commitExact(commitRequest)) {
            is ManagedDeliveryHttpResult.Success -> refreshLocked(binding, status)
            is ManagedDeliveryHttpResult.Rejected -> {
                // When the session is rejected and the stored request was signed with different
                // auth, the request is dropped so the next pass builds one with the current
                // session; if the auth already matches, the rejection is mapped like any other
                // code.
                if (
                    committed.code == "INVALID_DEVICE_SESSION" &&
                    !commitRequest.hasExactDeviceAuth(auth)
                ) {
                    try {
                        intentStore.save(intent.withoutCommitRequest())
                    } catch (_: Throwable) {
                        return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "LOCAL_STATE_WRITE_FAILED")
                    }
                    log("pending intent carried a superseded device session")
                    return WindowsTargetOnlyDeliveryResult.Retryable("commit", "SUPERSEDED_DEVICE_SESSION")
                }
                if (committed.retryable) {
                    WindowsTargetOnlyDeliveryResult.Retryable("commit", committed.code)
                } else {
                    WindowsTargetOnlyDeliveryResult.Failed("commit", committed.code)
                }
            }
            // An unreachable control plane is retryable, but a response that cannot be read is
            // final.
            ManagedDeliveryHttpResult.Unreachable ->
                WindowsTargetOnlyDeliveryResult.Retryable("commit", "CONTROL_PLANE_UNAVAILABLE")
            ManagedDeliveryHttpResult.InvalidResponse ->
                WindowsTargetOnlyDeliveryResult.Failed("commit", "INVALID_RESPONSE")
        }
    }
}
