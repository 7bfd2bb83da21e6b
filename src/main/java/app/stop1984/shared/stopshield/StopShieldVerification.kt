/*
 * Statuses the tracker reports; only Failed carries a reason, and Unknown covers missing or
 * incomplete evidence.
 */
package app.stop1984.shared.stopshield

sealed interface StopShieldVerification {
    data object Unknown : StopShieldVerification

    data object NotEnrolled : StopShieldVerification

    data object AwaitingOwner : StopShieldVerification

    data object Verified : StopShieldVerification

    data class Failed(val reason: StopShieldFailure) : StopShieldVerification
}
