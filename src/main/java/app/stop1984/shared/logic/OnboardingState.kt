/*
 * Holds a snapshot of onboarding progress: stage, pairing, temporary-access flags, traffic
 * allowance and polling interval.
 */
package app.stop1984.shared.logic

import app.stop1984.core.pairing.PairingPresentation

/**
 * The default traffic allowance is 300 × 1024 × 1024 = 314,572,800 bytes, and the default polling
 * interval is 3 seconds.
 */
data class OnboardingState(
    val stage: OnboardingStage = OnboardingStage.STARTING,
    val pairing: PairingPresentation? = null,
    val temporaryAccessAvailable: Boolean = false,
    val temporaryConnected: Boolean = false,
    val trafficRemainingBytes: Long = 300L * 1024L * 1024L,
    val pollAfterSeconds: Int = 3,
    val message: String = "",
    val cancelAvailable: Boolean = false,
    val showQrInitially: Boolean = false,
    val temporaryAccessRequested: Boolean = false,
) {
    /**
     * Computed on each read, so it is true only when stage is READY.
     */
    val showFreedomScreen: Boolean
        get() = stage == OnboardingStage.READY
}
