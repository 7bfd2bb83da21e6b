/*
 * Models each outcome of a readiness step as a closed set of immutable data variants, so that a
 * `when` over the result can cover every case without an else branch.
 */
package app.stop1984.core.credential

import kotlin.time.Instant

/**
 * Outcomes of one Windows credential readiness step.
 */
sealed interface WindowsCredentialReadinessResult {
    data class NotAdmitted(
        val nextPollAfterSeconds: Int,
    ) : WindowsCredentialReadinessResult

    data class AwaitingOwner(
        val telegramUrl: String,
        val pollAfterSeconds: Int,
        val expiresAt: Instant,
    ) : WindowsCredentialReadinessResult

    data class Active(
        val keyId: String,
    ) : WindowsCredentialReadinessResult

    data class Terminal(
        val state: String,
    ) : WindowsCredentialReadinessResult

    /**
     * Carries an absolute instant and a code, where Retryable carries only a stage and a code and
     * no time.
     */
    data class RetryAt(
        val instant: Instant,
        val code: String,
    ) : WindowsCredentialReadinessResult

    data class Retryable(
        val stage: String,
        val code: String,
    ) : WindowsCredentialReadinessResult

    /**
     * Has the same fields as Retryable; only the variant type tells the caller not to retry.
     */
    data class Failed(
        val stage: String,
        val code: String,
    ) : WindowsCredentialReadinessResult
}
