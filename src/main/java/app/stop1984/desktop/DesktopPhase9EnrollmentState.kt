/*
 * Enumerates enrollment outcomes, each variant holding only its own data: a poll delay, an owner
 * link with its expiry, a key id, or a failure stage and code. Only Active lets the delivery
 * prerequisites become ready.
 */
package app.stop1984.desktop

import kotlin.time.Instant

internal sealed interface DesktopPhase9EnrollmentState {
    data object Dormant : DesktopPhase9EnrollmentState

    data class NotAdmitted(
        val nextPollAfterSeconds: Int,
    ) : DesktopPhase9EnrollmentState

    data class AwaitingOwner(
        val telegramUrl: String,
        val expiresAt: Instant,
    ) : DesktopPhase9EnrollmentState

    data class Active(
        val keyId: String,
    ) : DesktopPhase9EnrollmentState

    data class Retryable(
        val stage: String,
        val code: String,
    ) : DesktopPhase9EnrollmentState

    data class Failed(
        val stage: String,
        val code: String,
    ) : DesktopPhase9EnrollmentState
}
