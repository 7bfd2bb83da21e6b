/*
 * Connects a device's managed profile to Windows target-only delivery, holding orchestrationMutex
 * for the whole call. Local gates run first: operationsAllowed and any pending rollback in the
 * stored intent. Then the active binding is resolved, the broker's authority status is probed and
 * each state is mapped to a legacy, retryable or failed result. A prepared authority must also
 * match the stored prepare intent and its unexpired receipt. After the profile is chosen by label,
 * the broker connect follows, and a still-prepared result records connectedEvidence before
 * advancing the handshake.
 */
package app.stop1984.core.credential

import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

// This file shows part 4 of 9 of the coordinator class that drives Windows target-only delivery.
// This part holds the connect operation, which checks local state, resolves the active binding,
// queries the broker and finishes the prepared handshake.
// Members used here but declared in other parts:
//   private val LEGACY_AUTHORITY_STATES: Set<String> (companion object)
//   private suspend fun advancePreparedLocked(binding: ManagedProfilesBinding, status: IpcV3ResponseData.ManagedTargetAuthorityStatus): WindowsTargetOnlyDeliveryResult
//   private suspend fun activeBinding(deviceId: String): ActiveBindingResult
//   private fun requireSameAuthority(expected: IpcV3ResponseData.ManagedTargetAuthorityStatus, actual: IpcV3ResponseData.ManagedTargetAuthorityStatus)
//   private sealed interface ActiveBindingResult
//   private class PreparedConnectEvidence
class WindowsTargetOnlyDeliveryCoordinator(
    private val activeBindingProvider: ActiveTargetBindingProvider,
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val targetBroker: ManagedTargetBroker,
    private val replacementAuthority: WindowsTargetReplacementAuthority,
    private val rollbackStore: WindowsTargetOnlyRollbackStore,
    private val clock: () -> Instant,
    private val expectedGeneration: () -> Long? = { null },
    private val orchestrationMutex: WindowsTargetOnlyOrchestrationMutex =
        WindowsTargetOnlyOrchestrationMutex(),
    private val operationsAllowed: () -> Boolean = { true },
) : WindowsTargetOnlyConnector {
    // Written only inside orchestrationMutex and only after a prepared connect; an enforced
    // connect leaves any earlier value unchanged.
    private var connectedEvidence: PreparedConnectEvidence? = null

    override suspend fun connect(
        deviceId: String,
        managedLabel: String?,
        localPolicy: JsonObject,
    ): WindowsTargetOnlyConnectResult = orchestrationMutex.withLock {
        // Every step sits inside this try, so an unexpected exception from the stores, the broker
        // or the helpers becomes Failed("LOCAL_STATE_INVALID") rather than escaping.
        try {
            if (!operationsAllowed()) return@withLock WindowsTargetOnlyConnectResult.Failed(
                "INSTALLATION_RESET_IN_PROGRESS",
            )
            // A stored rollback blocks connect before the broker is contacted; a null intent
            // counts as having no rollback.
            val rollback = intentStore.load()?.rollback
            if (rollback != null) return@withLock WindowsTargetOnlyConnectResult.Failed(
                "MANAGED_ROLLBACK_PENDING",
            )
        // Dormant, Retryable and Failed bindings end the call before any broker request; Dormant
        // allows the legacy path.
        val binding = when (val active = activeBinding(deviceId)) {
            is ActiveBindingResult.Active -> active.binding
            ActiveBindingResult.Dormant -> return@withLock WindowsTargetOnlyConnectResult.LegacyAllowed
            is ActiveBindingResult.Retryable -> return@withLock WindowsTargetOnlyConnectResult.Retryable(active.code)
            is ActiveBindingResult.Failed -> return@withLock WindowsTargetOnlyConnectResult.Failed(active.code)
        }

        // The status probe decides the path; only Success continues, with its value as status.
        val probe = targetBroker.status(binding)
        val status = when (probe) {
            is CredentialBrokerResult.Success -> probe.value
            is CredentialBrokerResult.Rejected -> return@withLock when (probe.code) {
                "MANAGED_TARGET_AUTHORITY_ABSENT" -> WindowsTargetOnlyConnectResult.LegacyAllowed
                else -> if (probe.retryable) {
                    WindowsTargetOnlyConnectResult.Retryable(probe.code)
                } else {
                    WindowsTargetOnlyConnectResult.Failed(probe.code)
                }
            }
            CredentialBrokerResult.Unavailable -> return@withLock WindowsTargetOnlyConnectResult.Retryable(
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return@withLock WindowsTargetOnlyConnectResult.Failed(
                "INVALID_RESPONSE",
            )
        }
        // Legacy or absent authority states fall back to legacy, and anything other than prepared
        // or enforced fails. An enforced state skips the prepare-intent checks below.
        if (status.authorityState in LEGACY_AUTHORITY_STATES || status.authorityState == "absent") {
            return@withLock WindowsTargetOnlyConnectResult.LegacyAllowed
        }
        if (status.authorityState !in setOf("prepared", "enforced")) {
            return@withLock WindowsTargetOnlyConnectResult.Failed(
                "MANAGED_TARGET_AUTHORITY_MISMATCH",
            )
        }
        if (status.authorityState == "prepared") {
            // The intent is loaded again. A load error here gives LOCAL_STATE_INVALID, and a null
            // intent gives PREPARE_INTENT_MISSING.
            val storedIntent = runCatching { intentStore.load() }.getOrElse {
                return@withLock WindowsTargetOnlyConnectResult.Failed("LOCAL_STATE_INVALID")
            } ?: return@withLock WindowsTargetOnlyConnectResult.Failed(
                "PREPARE_INTENT_MISSING",
            )
            val receipt = storedIntent.prepared
                ?: return@withLock WindowsTargetOnlyConnectResult.Failed("PREPARE_RECEIPT_MISSING")
            // The stored binding must equal the active one, and the broker status must match the
            // stored receipt.
            if (storedIntent.binding != binding || !status.matchesPreparedReceipt(receipt)) {
                return@withLock WindowsTargetOnlyConnectResult.Failed("PREPARE_AUTHORITY_MISMATCH")
            }
            // Expiry is inclusive: if clock() returns exactly receipt.expiresAt, the prepare
            // counts as expired.
            if (clock() >= receipt.expiresAt) {
                return@withLock WindowsTargetOnlyConnectResult.Failed("MANAGED_DELIVERY_PREPARE_EXPIRED")
            }
        }
        // This label check runs after the authority checks, so a blank label with legacy authority
        // still yields LegacyAllowed.
        if (managedLabel.isNullOrBlank()) {
            return@withLock WindowsTargetOnlyConnectResult.Failed("MANAGED_PROFILE_IDENTITY_MISSING")
        }
        // singleOrNull means both zero matches and two or more matches fail with the same code.
        val profile = status.profiles.singleOrNull { it.managedLabel == managedLabel }
            ?: return@withLock WindowsTargetOnlyConnectResult.Failed("MANAGED_ENGINE_NOT_AVAILABLE")
        // The connect request sends the authorityDigest from the probe, tying it to the status
        // that was just checked.
        val connected = when (
            val result = targetBroker.connect(
                binding,
                status.authorityDigest,
                profile.profileId,
                localPolicy,
            )
        ) {
            is CredentialBrokerResult.Success -> result.value
            is CredentialBrokerResult.Rejected -> return@withLock if (result.retryable) {
                WindowsTargetOnlyConnectResult.Retryable(result.code)
            } else {
                WindowsTargetOnlyConnectResult.Failed(result.code)
            }
            CredentialBrokerResult.Unavailable -> return@withLock WindowsTargetOnlyConnectResult.Retryable(
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return@withLock WindowsTargetOnlyConnectResult.Failed(
                "INVALID_RESPONSE",
            )
        }.status
        // The connect response's authority is checked against the probe before any state changes.
        // Anything thrown here is caught below.
        requireSameAuthority(status, connected)
        // Evidence is stored before advancePreparedLocked runs, so it stays set even if advancing
        // throws.
        val outcome = if (connected.authorityState != "prepared") {
            null
        } else {
            connectedEvidence = PreparedConnectEvidence.from(
                binding,
                connected,
                profile.profileId,
            )
            advancePreparedLocked(binding, connected)
        }
            WindowsTargetOnlyConnectResult.Connected(connected, outcome)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            WindowsTargetOnlyConnectResult.Failed("LOCAL_STATE_INVALID")
        }
    }
}
