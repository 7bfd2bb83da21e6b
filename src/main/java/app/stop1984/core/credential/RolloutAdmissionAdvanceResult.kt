/*
 * Sealed set of outcomes from advancing a rollout admission, so a `when` over it must cover all
 * five cases: two wrap a verification and three carry a string code.
 */
package app.stop1984.core.credential

import kotlin.time.Instant

sealed interface RolloutAdmissionAdvanceResult {
    data class Admitted(val verification: RolloutAdmissionVerification.Admitted) : RolloutAdmissionAdvanceResult

    data class NotAdmitted(val verification: RolloutAdmissionVerification.NotAdmitted) : RolloutAdmissionAdvanceResult

    /**
     * Unlike Retryable, this names the exact instant at which to retry.
     */
    data class RetryAt(
        val instant: Instant,
        val code: String,
    ) : RolloutAdmissionAdvanceResult

    data class Retryable(
        val stage: String,
        val code: String,
    ) : RolloutAdmissionAdvanceResult

    data class Failed(
        val stage: String,
        val code: String,
    ) : RolloutAdmissionAdvanceResult
}
