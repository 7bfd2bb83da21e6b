/*
 * Runs one device's pairing flow against BootstrapApi. start asks the backend for a new pairing,
 * and restore reinstates a saved one without a network call. refresh and cancel then poll or
 * cancel whichever pairing was last remembered. Every call turns the backend result into a
 * PairingFlowState, stores it in state and returns it. refresh and cancel only work after a
 * successful start or a restore.
 */
package app.stop1984.core.pairing

import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.bootstrap.BootstrapDeviceRequest
import app.stop1984.core.bootstrap.PairingStartResult
import app.stop1984.core.bootstrap.PairingStatusRequest
import app.stop1984.core.bootstrap.PairingStatusResult

class PairingCoordinator(
    private val api: BootstrapApi,
) {
    private var state: PairingFlowState = PairingFlowState.Idle
    /**
     * Set only together with activePairing, by a successful start or by restore; update needs both
     * and fails without them.
     */
    private var activeDeviceId: String? = null
    private var activePairing: PairingPresentation? = null

    suspend fun start(request: BootstrapDeviceRequest): PairingFlowState =
        when (val result = api.startPairing(request)) {
            is PairingStartResult.Success -> {
                // Failed start branches leave these fields untouched, so a later refresh still
                // polls any pairing remembered before.
                activeDeviceId = request.deviceId
                activePairing = result.pairing
                state = PairingFlowState.Pending(result.pairing)
                state
            }
            PairingStartResult.NotRegistered -> {
                state = PairingFlowState.Failed("provisional device not registered")
                state
            }
            PairingStartResult.InvalidSession -> {
                state = PairingFlowState.Failed("device session rejected")
                state
            }
            PairingStartResult.RateLimited -> {
                // No pairing exists yet at this point, so Retryable carries null, unlike the
                // unreachable case in update, which keeps the cached pairing.
                state = PairingFlowState.Retryable(null, "rate limited")
                state
            }
            PairingStartResult.Unreachable -> {
                state = PairingFlowState.Retryable(null, "backend unreachable")
                state
            }
            is PairingStartResult.Failed -> {
                state = PairingFlowState.Failed(result.message)
                state
            }
        }

    /**
     * State comes from the saved status alone, so a saved Approved pairing yields Approved at
     * once, with no backend call.
     */
    fun restore(deviceId: String, pairing: PairingPresentation): PairingFlowState {
        activeDeviceId = deviceId
        activePairing = pairing
        state = stateFor(pairing.pairingId, pairing.status, pairing)
        return state
    }

    suspend fun refresh(): PairingFlowState = update(cancel = false)

    suspend fun cancel(): PairingFlowState = update(cancel = true)

    /**
     * Both the status poll and the cancel request send the same device and pairing ids, and their
     * replies share one mapping.
     */
    private suspend fun update(cancel: Boolean): PairingFlowState {
        val deviceId = activeDeviceId
        val pairing = activePairing
        if (deviceId == null || pairing == null) {
            state = PairingFlowState.Failed("no active pairing")
            return state
        }
        val result = if (cancel) {
            api.cancelPairing(PairingStatusRequest(deviceId, pairing.pairingId))
        } else {
            api.pairingStatus(PairingStatusRequest(deviceId, pairing.pairingId))
        }
        // Success takes id and status from the snapshot but keeps the cached presentation. A
        // Pending snapshot therefore still shows the original short code and QR, while an Approved
        // snapshot with id "p1" yields Approved("p1").
        state = when (result) {
            is PairingStatusResult.Success -> stateFor(
                result.snapshot.pairingId,
                result.snapshot.status,
                pairing,
            )
            PairingStatusResult.Expired -> PairingFlowState.Expired(pairing.pairingId)
            is PairingStatusResult.AlreadyTerminal -> stateFor(pairing.pairingId, result.status, pairing)
            PairingStatusResult.Unreachable -> PairingFlowState.Retryable(pairing, "backend unreachable")
            PairingStatusResult.NotRegistered -> PairingFlowState.Failed("provisional device not registered")
            PairingStatusResult.InvalidSession -> PairingFlowState.Failed("device session rejected")
            PairingStatusResult.NotFound -> PairingFlowState.Failed("pairing not found")
            is PairingStatusResult.Failed -> PairingFlowState.Failed(result.message)
        }
        return state
    }

    /**
     * Only Pending keeps the full presentation for display, and final outcomes keep just the id. A
     * null status means the state cannot be known and becomes Failed.
     */
    private fun stateFor(
        pairingId: String,
        status: PairingStatus?,
        pairing: PairingPresentation,
    ): PairingFlowState =
        when (status) {
            null -> PairingFlowState.Failed("unknown pairing status")
            PairingStatus.Pending -> PairingFlowState.Pending(pairing)
            PairingStatus.Approved -> PairingFlowState.Approved(pairingId)
            PairingStatus.Denied -> PairingFlowState.Denied(pairingId)
            PairingStatus.Cancelled -> PairingFlowState.Cancelled(pairingId)
            PairingStatus.Expired -> PairingFlowState.Expired(pairingId)
        }
}
