/*
 * Lists the outcomes of starting a pairing; Success carries the PairingPresentation, and Failed
 * carries a message.
 */
package app.stop1984.core.bootstrap

import app.stop1984.core.pairing.PairingPresentation

sealed interface PairingStartResult {
    data class Success(val pairing: PairingPresentation) : PairingStartResult

    /**
     * Same cases as the temporary-profile result except QuotaExceeded, which pairing never
     * reports.
     */
    data object NotRegistered : PairingStartResult

    data object InvalidSession : PairingStartResult

    data object RateLimited : PairingStartResult

    data object Unreachable : PairingStartResult

    data class Failed(val message: String) : PairingStartResult
}
