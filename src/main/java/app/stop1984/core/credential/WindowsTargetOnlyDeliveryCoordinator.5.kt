/*
 * Advances one device's target-only credential delivery by reconciling a locally stored prepare
 * intent with the authority status reported by the managed target broker. advanceLocked resolves
 * the active binding, loads the intent, queries the status and dispatches to the prepare, rollback
 * or refresh helpers. connectedEvidence is state kept across calls and is dropped whenever the
 * authority reports rolled_back, recovered or enforced.
 */
package app.stop1984.core.credential

class WindowsTargetOnlyDeliveryCoordinator(
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val targetBroker: ManagedTargetBroker
) : WindowsTargetOnlyConnector {

    private var connectedEvidence: PreparedConnectEvidence? = null

    // Reads the active binding and the managed target authority status, then
    // routes to the matching prepare, rollback or refresh path.
    private suspend fun advanceLocked(deviceId: String): WindowsTargetOnlyDeliveryResult {
        val active = activeBinding(deviceId)
        val binding = when (active) {
            ActiveBindingResult.Dormant ->
                return WindowsTargetOnlyDeliveryResult.Dormant
            is ActiveBindingResult.Retryable ->
                return WindowsTargetOnlyDeliveryResult.Retryable("credential_key_status", active.code)
            is ActiveBindingResult.Failed ->
                return WindowsTargetOnlyDeliveryResult.Failed("credential_key_status", active.code)
            is ActiveBindingResult.Active -> active.binding
        }

        val pending = intentStore.load()
        // A Rejected status still allows a fresh prepare when the authority is absent and no
        // rollback is pending; any other rejection becomes a delivery failure.
        val status = when (val current = targetBroker.status(binding)) {
            is CredentialBrokerResult.Success -> current.value
            is CredentialBrokerResult.Rejected ->
                return if (
                    current.code == "MANAGED_TARGET_AUTHORITY_ABSENT" &&
                    pending?.rollback == null
                ) {
                    prepareAndStageLocked(binding)
                } else {
                    deliveryFailure(current, "authority_status")
                }
            CredentialBrokerResult.Unavailable ->
                return WindowsTargetOnlyDeliveryResult.Retryable(
                    "authority_status",
                    "LOCAL_AUTHORITY_UNAVAILABLE"
                )
            CredentialBrokerResult.InvalidResponse ->
                return WindowsTargetOnlyDeliveryResult.Failed("authority_status", "INVALID_RESPONSE")
        }
        // A pending rollback overrides the reported authority state, so an unfinished rollback is
        // always driven before any new prepare or refresh.
        if (pending?.rollback != null) {
            return advanceRollbackLocked(binding, status, pending)
        }
        return when (status.authorityState) {
            "absent" -> prepareAndStageLocked(binding)
            "prepared" -> advancePreparedLocked(binding, status)
            "rolled_back" -> {
                connectedEvidence = null
                // The stored intent is cleared only when its prepared receipt matches the
                // rolled-back status; a mismatched intent is kept, and preparation restarts from
                // the recovered authority.
                val receipt = pending?.prepared?.takeIf { status.matchesPreparedReceipt(it) }
                if (receipt != null) {
                    intentStore.save(null)
                }
                prepareAndStageLocked(binding, recoveredAuthority = status)
            }
            "recovered" -> {
                connectedEvidence = null
                prepareAndStageLocked(binding, recoveredAuthority = status)
            }
            "enforced" -> {
                connectedEvidence = null
                // The intent is cleared before refreshing; if the write throws, the refresh is
                // skipped and the result reports a local state write failure.
                runCatching { intentStore.save(null) }.onFailure {
                    return WindowsTargetOnlyDeliveryResult.Failed(
                        "prepare_store",
                        "LOCAL_STATE_WRITE_FAILED"
                    )
                }
                refreshLocked(binding, status)
            }
            else ->
                WindowsTargetOnlyDeliveryResult.Failed("authority_status", "INVALID_RESPONSE")
        }
    }

}
