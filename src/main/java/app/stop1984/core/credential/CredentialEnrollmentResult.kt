/*
 * Models every outcome of a credential enrollment attempt as a sealed set of variants, so a `when`
 * over the result must handle each case.
 */
package app.stop1984.core.credential

import kotlin.time.Instant

sealed interface CredentialEnrollmentResult {

    data class AwaitingOwner(
        val telegramUrl: String,
        val pollAfterSeconds: Int,
        val expiresAt: Instant,
    ) : CredentialEnrollmentResult

    data class Active(val keyId: String) : CredentialEnrollmentResult

    data class Retryable(val stage: String, val code: String) : CredentialEnrollmentResult

    /**
     * Unlike Retryable, this variant carries an Instant rather than a stage.
     */
    data class RetryAt(val instant: Instant, val code: String) : CredentialEnrollmentResult

    data class Terminal(val state: String) : CredentialEnrollmentResult

    data class Failed(val stage: String, val code: String) : CredentialEnrollmentResult
}
