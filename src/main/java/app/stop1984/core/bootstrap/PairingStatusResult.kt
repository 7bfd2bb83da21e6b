/*
 * Closed set of outcomes for a pairing status lookup, so a `when` over it can be exhaustive; only
 * `Success`, `AlreadyTerminal` and `Failed` carry data.
 */
package app.stop1984.core.bootstrap

import app.stop1984.core.pairing.PairingSnapshot
import app.stop1984.core.pairing.PairingStatus

sealed interface PairingStatusResult {
    data class Success(
        val snapshot: PairingSnapshot,
    ) : PairingStatusResult

    data object NotRegistered : PairingStatusResult

    data object InvalidSession : PairingStatusResult

    data object NotFound : PairingStatusResult

    data object Expired : PairingStatusResult

    /**
     * The status is nullable, so this outcome can be reported even without a status value.
     */
    data class AlreadyTerminal(
        val status: PairingStatus?,
    ) : PairingStatusResult

    data object Unreachable : PairingStatusResult

    data class Failed(
        val message: String,
    ) : PairingStatusResult
}
