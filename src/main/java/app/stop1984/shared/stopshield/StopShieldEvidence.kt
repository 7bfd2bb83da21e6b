/*
 * Enrolled evidence combines device-key, delivery and trust observations, with details defaulting
 * to null. AwaitingOwner carries only a URL, and Unavailable and NotEnrolled carry no data.
 */
package app.stop1984.shared.stopshield

/** Shared shield evidence lifecycle. */
sealed interface StopShieldEvidence {
    data object Unavailable : StopShieldEvidence
    data object NotEnrolled : StopShieldEvidence
    data class AwaitingOwner(val telegramUrl: String) : StopShieldEvidence
    data class Enrolled(
        val deviceKey: StopShieldDeviceKeyObservation,
        val delivery: StopShieldDeliveryEvidence,
        val trust: StopShieldTrustEvidence,
        val details: StopShieldDetails? = null,
    ) : StopShieldEvidence
}
