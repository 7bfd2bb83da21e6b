/*
 * Trust result inside the evidence: valid, unknown, or failed with a reason.
 */
package app.stop1984.shared.stopshield

sealed interface StopShieldTrustEvidence {
    data object Valid : StopShieldTrustEvidence

    data object Unknown : StopShieldTrustEvidence

    data class Failed(val reason: StopShieldFailure) : StopShieldTrustEvidence
}
