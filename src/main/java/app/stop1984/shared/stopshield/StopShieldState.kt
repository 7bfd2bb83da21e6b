/*
 * Defines the closed set of StopShield states, each with a machine code string and a banner tone.
 * Broken is the only state that carries data, its failure reason. Every Broken reports the code
 * "broken" whatever that reason is.
 */
package app.stop1984.shared.stopshield

/** Состояние StopShield: машинный код и тон плашки. */
sealed class StopShieldState(val code: String, val tone: StopShieldTone) {
    data object Active : StopShieldState("active", StopShieldTone.GREEN)

    data object NotYet : StopShieldState("not_yet", StopShieldTone.GRAY)

    data object Temporary : StopShieldState("temporary", StopShieldTone.GRAY)

    /**
     * Foreign shares the RED tone with Broken, so the banner colour alone cannot tell them apart.
     */
    data object Foreign : StopShieldState("foreign", StopShieldTone.RED)

    /** Первая проверка ещё идёт. */
    data object Checking : StopShieldState("checking", StopShieldTone.GRAY)

    data object AwaitingOwner : StopShieldState("awaiting_owner", StopShieldTone.GRAY)

    /** Проверка не пройдена по причине [reason]. */
    data class Broken(val reason: StopShieldFailure) : StopShieldState("broken", StopShieldTone.RED)
}
