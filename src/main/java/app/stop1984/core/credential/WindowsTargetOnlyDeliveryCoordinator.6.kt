/*
 * Runs one delivery step for a Windows target-only binding. It checks for a stored prepare intent
 * and asks rollout admission for PREPARE only when none is pending. It then advances the prepare
 * coordinator and reads the target broker's authority status to settle the outcome. Every
 * admission, prepare and broker result is mapped into a WindowsTargetOnlyDeliveryResult with a
 * stage and code. The only mutable state is the cached digest of an authority already seen as
 * absent and reconciled.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

class WindowsTargetOnlyDeliveryCoordinator(
    private val rolloutAdmission: RolloutAdmissionAdvance,
    private val prepareCoordinator: WindowsTargetOnlyPrepareCoordinator,
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val targetBroker: ManagedTargetBroker,
    private val clock: () -> Instant = { Clock.System.now() },
) : WindowsTargetOnlyConnector {
    // Compared with the broker's authorityDigest only when allowCached is true. On a match,
    // refreshAbsentLocked returns Reconciled without calling refreshLocked.
    private var reconciledAbsentAuthorityDigest: String? = null

    private suspend fun prepareAndStageLocked(
        binding: ManagedProfilesBinding,
        recoveredAuthority: IpcV3ResponseData.ManagedTargetAuthorityStatus? = null,
    ): WindowsTargetOnlyDeliveryResult {
        // A store read that throws becomes a LOCAL_STATE_INVALID failure instead of propagating. A
        // null result means no prepare is pending.
        val pendingBeforeAdmission = runCatching { intentStore.load() }
            .getOrElse {
                return WindowsTargetOnlyDeliveryResult.Failed(
                    stage = "prepare_store",
                    code = "LOCAL_STATE_INVALID",
                )
            }
        // Admission is consulted only when nothing is pending, so an interrupted prepare resumes
        // without being admitted a second time.
        if (pendingBeforeAdmission == null) {
            when (
                val admission = rolloutAdmission.advance(
                    kind = RolloutAdmissionKind.PREPARE,
                    deviceId = binding.deviceId,
                )
            ) {
                is RolloutAdmissionAdvanceResult.Admitted -> Unit
                is RolloutAdmissionAdvanceResult.NotAdmitted -> return if (recoveredAuthority != null) {
                    // A live status was already read, so the absent-authority refresh is skipped.
                    admission.waiting(clock())
                } else {
                    // With no recovered status, the daemon is read in reconciliation-only mode and
                    // may reuse the cached digest.
                    val reconciled = refreshAbsentLocked(
                        binding = binding,
                        reconciliationOnly = true,
                        allowCached = true,
                    )
                    // Only Reconciled becomes the admission's waiting result. Changed authority,
                    // retries and failures are returned unchanged.
                    if (reconciled is WindowsTargetOnlyDeliveryResult.Reconciled) {
                        admission.waiting(clock())
                    } else {
                        reconciled
                    }
                }
                is RolloutAdmissionAdvanceResult.RetryAt -> return WindowsTargetOnlyDeliveryResult.RetryAt(
                    at = admission.instant,
                    stage = "prepare_admission",
                    code = admission.code,
                )
                is RolloutAdmissionAdvanceResult.Retryable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                    stage = admission.stage,
                    code = admission.code,
                )
                is RolloutAdmissionAdvanceResult.Failed -> return WindowsTargetOnlyDeliveryResult.Failed(
                    stage = admission.stage,
                    code = admission.code,
                )
            }
        }
        // Reached either after admission or with an intent already pending.
        val prepared = prepareCoordinator.advanceLocked(binding)
        if (prepared == WindowsTargetOnlyPrepareResult.NeedsReconciliation) {
            // The stored request may have been prepared without a response; the daemon's
            // status decides whether it can be retired.
            val pending = intentStore.load()
                ?: return WindowsTargetOnlyDeliveryResult.Failed(
                    stage = "prepare_store",
                    code = "PREPARE_INTENT_MISSING",
                )
            // The pending intent may be retired only if it belongs to this same binding and has no
            // commit request attached.
            if (pending.binding != binding || pending.commitRequest != null) {
                return WindowsTargetOnlyDeliveryResult.Failed(
                    stage = "prepare_store",
                    code = "PREPARE_AUTHORITY_MISMATCH",
                )
            }
            val reconciled = refreshAbsentLocked(
                binding = binding,
                reconciliationOnly = true,
            )
            // The stored request is retired only when the daemon confirms the absent authority.
            // Otherwise its result is returned and the intent stays stored.
            return if (reconciled is WindowsTargetOnlyDeliveryResult.Reconciled) {
                retireReconciledPrepare(pending)
            } else {
                reconciled
            }
        }
        // Both Retryable and RetrySoon become retryable, with RetrySoon reported under stage
        // "prepare". Enforced means the work was already in place, so it is reported as
        // idempotent.
        if (prepared !is WindowsTargetOnlyPrepareResult.Prepared) {
            return when (prepared) {
                is WindowsTargetOnlyPrepareResult.Retryable -> WindowsTargetOnlyDeliveryResult.Retryable(
                    stage = prepared.stage,
                    code = prepared.code,
                )

                is WindowsTargetOnlyPrepareResult.RetrySoon -> WindowsTargetOnlyDeliveryResult.Retryable(
                    stage = "prepare",
                    code = prepared.code,
                )

                is WindowsTargetOnlyPrepareResult.Failed -> WindowsTargetOnlyDeliveryResult.Failed(
                    stage = prepared.stage,
                    code = prepared.code,
                )

                is WindowsTargetOnlyPrepareResult.Enforced -> WindowsTargetOnlyDeliveryResult.Enforced(
                    status = prepared.status,
                    reason = "idempotent",
                )

                // Unreachable, because NeedsReconciliation returned earlier.
                WindowsTargetOnlyPrepareResult.NeedsReconciliation -> error("handled above")
            }
        }
        // A Prepared result is expected to leave an intent in the store. Its absence is treated as
        // a failure.
        val intent = intentStore.load() ?: return WindowsTargetOnlyDeliveryResult.Failed(
            stage = "prepare_store",
            code = "PREPARE_INTENT_MISSING",
        )
        // A status the caller already recovered is refreshed directly. Otherwise the broker is
        // read again and must still report absent authority.
        val afterPrepare = recoveredAuthority?.let { refreshLocked(binding, it) }
            ?: refreshAbsentLocked(
                binding = binding,
            )
        // The intent is retired only after reconciliation and once the receipt has been expired
        // for at least 60 seconds. For example, with expiresAt T, a check at T+30s returns
        // Reconciled and keeps the intent, while a check at T+60s retires it.
        if (afterPrepare is WindowsTargetOnlyDeliveryResult.Reconciled &&
            clock() >= prepared.receipt.expiresAt + 60.toDuration(DurationUnit.SECONDS)
        ) {
            return retireReconciledPrepare(intent)
        }
        return afterPrepare
    }

    private suspend fun refreshAbsentLocked(
        binding: ManagedProfilesBinding,
        reconciliationOnly: Boolean = false,
        allowCached: Boolean = false,
    ): WindowsTargetOnlyDeliveryResult {
        // A Rejected result is mapped by deliveryFailure, Unavailable becomes retryable and
        // InvalidResponse becomes a hard failure.
        val status = when (val read = targetBroker.status(binding)) {
            is CredentialBrokerResult.Rejected -> return read.deliveryFailure("authority_status")
            CredentialBrokerResult.Unavailable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                stage = "authority_status",
                code = "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return WindowsTargetOnlyDeliveryResult.Failed(
                stage = "authority_status",
                code = "INVALID_RESPONSE",
            )
            is CredentialBrokerResult.Success -> read.value
        }
        // Anything other than absent authority with a legacy_plaintext minimum counts as changed.
        // This is retryable so a later attempt reads again.
        if (status.authorityState != "absent" || status.minimumDeliveryMode != "legacy_plaintext") {
            return WindowsTargetOnlyDeliveryResult.Retryable(
                stage = "authority_status",
                code = "LOCAL_AUTHORITY_CHANGED",
            )
        }
        if (allowCached && reconciledAbsentAuthorityDigest == status.authorityDigest) {
            return WindowsTargetOnlyDeliveryResult.Reconciled(status)
        }
        // Passes this fresh read as the source, so refreshLocked works from the status just
        // checked.
        return refreshLocked(
            binding = binding,
            source = status,
            reconciliationOnly = reconciliationOnly,
        )
    }
}
