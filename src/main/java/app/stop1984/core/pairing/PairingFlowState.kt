/*
 * The outcomes the coordinator reports. Pending and Retryable keep the presentation so the UI can
 * still show the code, while final states carry only the pairing id.
 */
package app.stop1984.core.pairing

sealed interface PairingFlowState {
    data object Idle : PairingFlowState
    data class Pending(val pairing: PairingPresentation) : PairingFlowState
    data class Approved(val pairingId: String) : PairingFlowState
    data class Denied(val pairingId: String) : PairingFlowState
    data class Cancelled(val pairingId: String) : PairingFlowState
    data class Expired(val pairingId: String?) : PairingFlowState
    /**
     * pairing is null when start failed before the backend returned any pairing.
     */
    data class Retryable(val pairing: PairingPresentation?, val reason: String) : PairingFlowState
    data class Failed(val message: String) : PairingFlowState
}
