/*
 * Starts a managed target-only rollback on Windows by checking the caller's rollback offer against
 * live broker status and the stored prepare intent. All work runs under one orchestration mutex,
 * so checks, saving and advancing never interleave with other operations on the same mutex. The
 * order is fixed: installation gate, active binding, broker status, offer match, idle check,
 * device auth, then the rollback request is saved and advanced. Errors from the broker or from
 * state become retry or failure results rather than exceptions.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData
import java.util.concurrent.CancellationException
import kotlin.time.Instant

internal class WindowsTargetOnlyDeliveryCoordinator(
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val targetBroker: ManagedTargetBroker,

    private val idGenerator: ManagedTransitionIdGenerator,
    private val digest: ManagedTransitionDigest,
    private val clock: () -> Instant,
    private val orchestrationMutex: WindowsTargetOnlyOrchestrationMutex =
        WindowsTargetOnlyOrchestrationMutex(),
    private val operationsAllowed: () -> Boolean = { true },
) : WindowsTargetOnlyConnector {
    // Set to null once a rollback intent has been saved, so evidence from an earlier connect does
    // not outlive the start of a rollback.
    private var connectedEvidence: PreparedConnectEvidence? = null

    suspend fun requestRollback(
        offer: WindowsTargetOnlyRollbackOffer,
    ): WindowsTargetOnlyDeliveryResult = orchestrationMutex.withLock {
        try {
            if (!operationsAllowed()) {
                return@withLock rollbackFailure("INSTALLATION_RESET_IN_PROGRESS")
            }
            val deviceId = offer.binding.deviceId
            // The offer supplies only the device id; the binding used from here on comes from the
            // current active binding.
            val binding = when (val active = activeBinding(deviceId)) {
                is ActiveBindingResult.Active -> active.binding
                else -> return@withLock rollbackFailure("PREPARE_AUTHORITY_MISMATCH")
            }
            // Unavailable maps to a retry result, while rejected and malformed responses end in
            // failure.
            val status = when (val current = targetBroker.status(binding)) {
                is CredentialBrokerResult.Success -> current.value
                is CredentialBrokerResult.Rejected -> {
                    return@withLock deliveryFailure(current, stage = "rollback")
                }
                CredentialBrokerResult.Unavailable ->
                    return@withLock rollbackRetry("LOCAL_AUTHORITY_UNAVAILABLE")
                CredentialBrokerResult.InvalidResponse ->
                    return@withLock rollbackFailure("INVALID_RESPONSE")
            }
            val intent = intentStore.load()
            // The caller's offer must still match the current authority and stored intent.
            if (offerFor(binding, status, intent) != offer || intent == null) {
                return@withLock rollbackFailure("PREPARE_AUTHORITY_MISMATCH")
            }
            // A rollback is only started when the broker reports idle; otherwise the caller gets a
            // retry.
            if (!targetBroker.rollbackIdle()) {
                return@withLock rollbackRetry("MANAGED_ROLLBACK_REQUIRES_IDLE")
            }
            val auth = currentAuth(binding)
                ?: return@withLock rollbackRetry("DEVICE_SESSION_UNAVAILABLE")
            // intent.prepared is non-null here, because offerFor returns null when it is missing,
            // so the offer check above would have failed.
            val rollback = TargetOnlyManagedRollbackRequest.create(
                auth = auth,
                requestId = idGenerator.nextRequestId(),
                prepare = requireNotNull(intent.prepared),
                digest = digest,
            )
            val updated = intent.withRollback(
                TargetOnlyRollbackIntent(
                    request = rollback,
                    authorityDigestAtRequest = status.authorityDigest,
                ),
            )
            // The rollback is saved before connect evidence is cleared and before it is advanced;
            // on a write failure the in-memory state is left as it was.
            if (!saveRollbackState(updated)) {
                return@withLock rollbackFailure("LOCAL_STATE_WRITE_FAILED")
            }
            connectedEvidence = null
            advanceRollbackLocked(binding, status, updated)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            rollbackFailure("LOCAL_STATE_INVALID")
        }
    }

    // Rebuilds the only offer this state would allow, or null when the intent has no prepared
    // data, is bound elsewhere, already has a commit or rollback, lacks rollback authority, or the
    // broker is not in the prepared, legacy_plaintext state for this receipt.
    private fun offerFor(
        binding: ManagedProfilesBinding,
        status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        intent: TargetOnlyPrepareIntent?,
    ): WindowsTargetOnlyRollbackOffer? {
        val prepared = intent?.prepared ?: return null
        return prepared
            ?.takeIf {
                intent.binding == binding &&
                    intent.commitRequest == null &&
                    intent.rollback == null &&
                    intent.rollbackAuthority != null &&
                    status.authorityState == "prepared" &&
                    status.minimumDeliveryMode == "legacy_plaintext" &&
                    status.matchesPreparedReceipt(prepared) &&
                    clock() < it.expiresAt
            }
            ?.let {
                WindowsTargetOnlyRollbackOffer(
                    binding = binding,
                    transitionId = it.transitionId,
                    preparedBundleId = it.preparedBundleId,
                    preparedBundleDigest = it.preparedBundleDigest,
                )
            }
    }

}
