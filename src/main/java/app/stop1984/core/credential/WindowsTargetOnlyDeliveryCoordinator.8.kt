/*
 * Delivers a managed target authority on Windows by fetching the profile response from the control
 * plane, choosing the transition that the current local authority state allows, having the target
 * broker accept it, and then reading back the local authority status. Each stage returns early
 * with a result tagged "profiles_v2", "bundle_accept" or "authority_status", split into retryable
 * and failed outcomes. The final authority state chooses the result and drives side effects: the
 * persisted prepare intent gains a rollback authority while prepared, and is cleared together with
 * connectedEvidence once a terminal state is reached. activeBinding turns the key broker's
 * inventory into an active binding, a dormant state or an error.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.ipc.IpcV3ResponseData

/**
 * credentials is a function, so each authentication attempt reads the session at call time rather
 * than at construction.
 */
class WindowsTargetOnlyDeliveryCoordinator(
    private val keyBroker: CredentialKeyBroker,
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val profilesApi: TargetOnlyManagedProfilesApi,
    private val targetBroker: ManagedTargetBroker,
    private val credentials: () -> DeviceSessionCredentials,
) : WindowsTargetOnlyConnector {
    /**
     * Reset to null whenever the authority status comes back enforced, rolled_back or recovered.
     */
    private var connectedEvidence: PreparedConnectEvidence? = null
    /**
     * Set only when a "reconciled" operation leaves the authority absent, and it then holds that
     * status's digest.
     */
    private var reconciledAbsentAuthorityDigest: String? = null

    /**
     * The stages always run in the same order: fetch, classify, accept, re-read status. The first
     * failing stage decides the result, so later brokers are not contacted after an earlier
     * failure.
     */
    private suspend fun refreshLocked(
        binding: ManagedProfilesBinding,
        source: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        reconciliationOnly: Boolean = false,
    ): WindowsTargetOnlyDeliveryResult {
        // currentAuth yields null when the credentials lambda or the auth constructor throws, and
        // that is reported as retryable rather than failed.
        val auth = currentAuth(binding) ?: return WindowsTargetOnlyDeliveryResult.Retryable(
            "profiles_v2",
            "DEVICE_SESSION_UNAVAILABLE",
        )
        val fetched = when (val response = profilesApi.fetch(auth, binding)) {
            is TargetOnlyProfilesResult.Success -> response.response
            TargetOnlyProfilesResult.Unreachable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                "profiles_v2",
                "CONTROL_PLANE_UNAVAILABLE",
            )
            is TargetOnlyProfilesResult.Rejected -> return if (response.retryable) {
                WindowsTargetOnlyDeliveryResult.Retryable("profiles_v2", response.code)
            } else {
                WindowsTargetOnlyDeliveryResult.Failed("profiles_v2", response.code)
            }
            TargetOnlyProfilesResult.InvalidResponse -> return WindowsTargetOnlyDeliveryResult.Failed(
                "profiles_v2",
                "INVALID_RESPONSE",
            )
        }
        // With reconciliationOnly true, only a legacy_plaintext response may continue; for
        // example, envelope_enforced fails here before classification or any broker call.
        if (reconciliationOnly && fetched.deliveryMode != "legacy_plaintext") {
            return WindowsTargetOnlyDeliveryResult.Failed(
                "profiles_v2",
                "MANAGED_RECONCILIATION_REQUIRED",
            )
        }
        // A null result means this pairing of server delivery mode and local authority state has
        // no allowed transition.
        val operation = classifyOperation(source, fetched)
            ?: return WindowsTargetOnlyDeliveryResult.Failed(
                "profiles_v2",
                "MANAGED_DELIVERY_TRANSITION_INVALID",
            )
        // The source digest sent with the fetched response is checked again below against what the
        // broker echoes back.
        val accepted = when (
            val response = targetBroker.acceptOnline(
                binding = binding,
                operation = operation,
                accountSubject = fetched.accountSubject,
                sourceAuthorityDigest = source.authorityDigest,
                profilesContext = fetched.context,
                responseJcs = fetched.responseJcs,
            )
        ) {
            is CredentialBrokerResult.Success -> response.value
            is CredentialBrokerResult.Rejected -> return if (response.retryable) {
                WindowsTargetOnlyDeliveryResult.Retryable("bundle_accept", response.code)
            } else {
                WindowsTargetOnlyDeliveryResult.Failed("bundle_accept", response.code)
            }
            CredentialBrokerResult.Unavailable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                "bundle_accept",
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return WindowsTargetOnlyDeliveryResult.Failed(
                "bundle_accept",
                "INVALID_RESPONSE",
            )
        }
        // A mismatch throws IllegalArgumentException out of this suspend function instead of
        // producing a delivery result.
        require(accepted.sourceAuthorityDigest == source.authorityDigest)
        // Status is read again after acceptance so the result reflects the authority as it now
        // stands; Rejected is handed to deliveryFailure under the "authority_status" stage.
        val status = when (val statusResult = targetBroker.status(binding)) {
            is CredentialBrokerResult.Success -> statusResult.value
            is CredentialBrokerResult.Rejected -> return deliveryFailure(
                statusResult,
                "authority_status",
            )
            CredentialBrokerResult.Unavailable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                "authority_status",
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return WindowsTargetOnlyDeliveryResult.Failed(
                "authority_status",
                "INVALID_RESPONSE",
            )
        }
        // The status read back must describe the authority that acceptance produced, otherwise
        // require throws.
        require(status.authorityDigest == accepted.targetAuthorityDigest)
        return when (status.authorityState) {
            "absent" -> {
                // An absent authority is valid only after a "reconciled" operation; any other
                // operation that ends absent is treated as an invalid response.
                if (accepted.operation == "reconciled") {
                    reconciledAbsentAuthorityDigest = status.authorityDigest
                    WindowsTargetOnlyDeliveryResult.Reconciled(status)
                } else {
                    WindowsTargetOnlyDeliveryResult.Failed("bundle_accept", "INVALID_RESPONSE")
                }
            }

            "prepared" -> {
                // The profile's account subject and keyset are kept as the rollback authority, but
                // only when a pending intent exists for this same binding, has a prepared receipt
                // that the status matches, and has no rollback yet.
                val accountSubject = fetched.accountSubject
                val rollbackKeyset = fetched.profileKeyset
                val pending = intentStore.load()
                val receipt = pending?.prepared
                if (pending != null &&
                    accountSubject != null &&
                    rollbackKeyset != null &&
                    receipt != null &&
                    pending.binding == binding &&
                    pending.rollback == null &&
                    status.matchesPreparedReceipt(receipt)
                ) {
                    val authority = TargetOnlyRollbackAuthority(accountSubject, rollbackKeyset)
                    // Saving only when the authority differs keeps repeated refreshes from
                    // rewriting an identical intent.
                    if (pending.rollbackAuthority != authority) {
                        intentStore.save(pending.withRollbackAuthority(authority))
                    }
                }
                // Prepared is returned whether or not the intent was updated.
                WindowsTargetOnlyDeliveryResult.Prepared(status)
            }

            "enforced" -> {
                // Terminal states clear the stored evidence and persist a null intent, so a later
                // refresh starts without a pending prepare.
                connectedEvidence = null
                intentStore.save(null)
                WindowsTargetOnlyDeliveryResult.Enforced(status, accepted.operation)
            }

            "rolled_back" -> {
                connectedEvidence = null
                intentStore.save(null)
                WindowsTargetOnlyDeliveryResult.RolledBack(status)
            }

            "recovered" -> {
                connectedEvidence = null
                intentStore.save(null)
                WindowsTargetOnlyDeliveryResult.Recovered(status)
            }

            else -> WindowsTargetOnlyDeliveryResult.Failed("bundle_accept", "INVALID_RESPONSE")
        }
    }

    /**
     * Absent or pending-only inventories count as dormant. Wherever an active key exists, it must
     * belong to deviceId and be in state "active", otherwise the binding is rejected.
     */
    private suspend fun activeBinding(deviceId: String): ActiveBindingResult {
        return when (val result = keyBroker.status()) {
            is CredentialBrokerResult.Success -> when (val inventory = result.value) {
                is IpcV3ResponseData.CredentialKeyInventory.Absent,
                is IpcV3ResponseData.CredentialKeyInventory.PendingOnly -> ActiveBindingResult.Dormant

                is IpcV3ResponseData.CredentialKeyInventory.ActiveOnly -> {
                    val key = inventory.activeKey.takeIf {
                        it.deviceId == deviceId && it.state == "active"
                    } ?: return ActiveBindingResult.Failed(
                        "CREDENTIAL_KEY_BINDING_INVALID",
                    )
                    ActiveBindingResult.Active(binding(key))
                }

                is IpcV3ResponseData.CredentialKeyInventory.ActiveAndPending -> {
                    val key = inventory.activeKey.takeIf {
                        it.deviceId == deviceId && it.state == "active"
                    } ?: return ActiveBindingResult.Failed(
                        "CREDENTIAL_KEY_BINDING_INVALID",
                    )
                    ActiveBindingResult.Active(binding(key))
                }
            }

            is CredentialBrokerResult.Rejected -> if (result.retryable) {
                ActiveBindingResult.Retryable(result.code)
            } else {
                ActiveBindingResult.Failed(result.code)
            }

            CredentialBrokerResult.Unavailable -> ActiveBindingResult.Retryable("LOCAL_AUTHORITY_UNAVAILABLE")
            CredentialBrokerResult.InvalidResponse -> ActiveBindingResult.Failed("INVALID_RESPONSE")
        }
    }

    /**
     * runCatching turns any exception, including one from credentials(), into null.
     */
    private fun currentAuth(binding: ManagedProfilesBinding): CredentialDeviceAuth? =
        runCatching { CredentialDeviceAuth(binding.deviceId, credentials()) }.getOrNull()

    /**
     * The checks run top to bottom and the first match wins, so the digest-equal "repackaged" case
     * must come before the general "refreshed" case.
     */
    private fun classifyOperation(
        source: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        response: TargetOnlyProfilesResponse,
    ): String? = when {
        // Example: an envelope_prepared response over a rolled_back source gives "prepared". Over
        // an enforced source nothing matches and the result is null.
        response.deliveryMode == "envelope_prepared" &&
            source.authorityState in setOf("absent", "prepared", "rolled_back", "recovered") -> "prepared"
        response.deliveryMode == "envelope_enforced" && source.authorityState == "prepared" -> "enforced"
        response.deliveryMode == "envelope_enforced" &&
            source.authorityState == "enforced" &&
            response.credentialTargetEnvelopeDigest == source.credentialTargetEnvelopeDigest -> "repackaged"
        response.deliveryMode == "envelope_enforced" && source.authorityState == "enforced" -> "refreshed"
        response.deliveryMode == "legacy_plaintext" && source.authorityState == "prepared" -> "recovered"
        // This is the only operation that refreshLocked accepts ending in the absent state.
        response.deliveryMode == "legacy_plaintext" && source.authorityState == "absent" -> "reconciled"
        else -> null
    }

}
