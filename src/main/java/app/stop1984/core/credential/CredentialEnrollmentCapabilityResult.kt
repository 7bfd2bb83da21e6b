/*
 * A closed set of outcomes for binding an enrollment capability, so a `when` over it must handle
 * every case.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData
import kotlin.time.Instant

sealed interface CredentialEnrollmentCapabilityResult {
    data class Bound(
        val pendingKey: IpcV3ResponseData.PendingCredentialKey,
    ) : CredentialEnrollmentCapabilityResult

    /**
     * Carries a relative delay in seconds, unlike RetryAt's absolute instant.
     */
    data class NotAdmitted(
        val nextPollAfterSeconds: Int,
    ) : CredentialEnrollmentCapabilityResult

    data class RetryAt(
        val instant: Instant,
        val code: String,
    ) : CredentialEnrollmentCapabilityResult

    /**
     * Same fields as Failed; only the type tells the two apart.
     */
    data class Retryable(
        val stage: String,
        val code: String,
    ) : CredentialEnrollmentCapabilityResult

    data class Failed(
        val stage: String,
        val code: String,
    ) : CredentialEnrollmentCapabilityResult
}
