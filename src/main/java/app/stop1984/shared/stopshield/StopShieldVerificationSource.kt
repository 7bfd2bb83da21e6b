package app.stop1984.shared.stopshield

/**
 * Loads evidence for a subject; the tracker calls it for managed subjects only.
 */
interface StopShieldVerificationSource {
    suspend fun evidence(subject: StopShieldSubject): StopShieldEvidence
}
