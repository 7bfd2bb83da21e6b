/*
 * Drives a desktop credential enrollment loop. Each trigger call runs under a mutex and checks the
 * prerequisites first. It then skips the coordinator until the scheduled next attempt. Otherwise
 * it maps the coordinator's readiness result into a snapshot holding a state and a next attempt
 * time. The snapshot, the retry counter and the selected device and account persist between calls,
 * and they reset when prerequisites drop or the device or account changes. Callers can use
 * millisUntilNextAttempt to decide how long to wait before calling trigger again.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.WindowsCredentialReadinessResult
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DesktopPhase9EnrollmentLifecycle(
    private val coordinator: DesktopPhase9EnrollmentAdvance,
    private val clock: () -> Instant = { Clock.System.now() },
    private val logger: (String) -> Unit = { message ->
        DesktopDiagnosticLog.phase9(message)
    },
) {
    // Serializes trigger, so the counter, the selected ids and current are changed by one call at
    // a time.
    private val mutex = Mutex()
    // Volatile because millisUntilNextAttempt reads current outside the mutex.
    @Volatile
    private var current: DesktopPhase9EnrollmentSnapshot = DesktopPhase9EnrollmentSnapshot()
    // Counts Retryable results in a row. Every other result resets it to zero, so only an unbroken
    // run lengthens the backoff.
    private var consecutiveRetryableFailures = 0
    private var selectedDeviceId: String? = null
    private var selectedAccountId: Long? = null

    suspend fun trigger(
        prerequisites: DesktopPhase9EnrollmentPrerequisites,
    ): DesktopPhase9EnrollmentSnapshot = mutex.withLock {
        // Losing readiness drops back to Dormant with no schedule, so the next ready call reaches
        // the coordinator at once.
        if (!prerequisites.ready) {
            selectedDeviceId = null
            selectedAccountId = null
            consecutiveRetryableFailures = 0
            current = DesktopPhase9EnrollmentSnapshot()
            return current
        }
        // A different device or account discards the old schedule and backoff, so a wait meant for
        // the previous pair never delays the new one.
        if (selectedDeviceId != prerequisites.deviceId ||
            selectedAccountId != prerequisites.accountId
        ) {
            selectedDeviceId = prerequisites.deviceId
            selectedAccountId = prerequisites.accountId
            consecutiveRetryableFailures = 0
            current = DesktopPhase9EnrollmentSnapshot()
        }
        val now = clock()
        // Before the scheduled time the cached snapshot is returned without contacting the
        // coordinator. A null time, as after Dormant or Active, lets every call through.
        current.nextAttemptAt?.let { next ->
            if (now < next) return current
        }
        val result = coordinator.advanceEnrollment(prerequisites.deviceId)
        val snapshot = when (result) {
            is WindowsCredentialReadinessResult.NotAdmitted -> {
                consecutiveRetryableFailures = 0
                DesktopPhase9EnrollmentSnapshot(
                    state = DesktopPhase9EnrollmentState.NotAdmitted(
                        result.nextPollAfterSeconds,
                    ),
                    nextAttemptAt = now + result.nextPollAfterSeconds.seconds,
                )
            }

            is WindowsCredentialReadinessResult.AwaitingOwner -> {
                consecutiveRetryableFailures = 0
                // Polls again after pollAfterSeconds but never after the expiry; for example, a 30
                // s poll with expiry 10 s away schedules the attempt at 10 s.
                DesktopPhase9EnrollmentSnapshot(
                    state = DesktopPhase9EnrollmentState.AwaitingOwner(
                        telegramUrl = result.telegramUrl,
                        expiresAt = result.expiresAt,
                    ),
                    nextAttemptAt = minOf(
                        now + result.pollAfterSeconds.seconds,
                        result.expiresAt,
                    ),
                )
            }

            is WindowsCredentialReadinessResult.Active -> {
                // No next attempt is set, so later ready calls reach the coordinator every time.
                consecutiveRetryableFailures = 0
                DesktopPhase9EnrollmentSnapshot(
                    state = DesktopPhase9EnrollmentState.Active(result.keyId),
                )
            }

            is WindowsCredentialReadinessResult.Terminal -> {
                consecutiveRetryableFailures = 0
                // The "expired" state retries after 5 s; any other terminal state waits 5 minutes.
                DesktopPhase9EnrollmentSnapshot(
                    state = DesktopPhase9EnrollmentState.Failed(
                        stage = "owner_approval",
                        code = result.state,
                    ),
                    nextAttemptAt = now + if (result.state == "expired") {
                        5.seconds
                    } else {
                        5.minutes
                    },
                )
            }

            is WindowsCredentialReadinessResult.RetryAt -> {
                consecutiveRetryableFailures = 0
                // Honours the given instant but never schedules sooner than 5 s from now, so a
                // past or imminent instant cannot cause a tight loop.
                DesktopPhase9EnrollmentSnapshot(
                    state = DesktopPhase9EnrollmentState.Retryable(
                        stage = "rollout_admission",
                        code = result.code,
                    ),
                    nextAttemptAt = maxOf(result.instant, now + 5.seconds),
                )
            }

            is WindowsCredentialReadinessResult.Retryable -> {
                // Counts 1 to 6 give 5, 10, 20, 40, 80 and 160 s. Count 7 and above shift by at
                // most 6, so 5*64=320 clamps to 300, and the shift cap keeps the int from
                // overflowing on long runs.
                consecutiveRetryableFailures += 1
                // Exponential backoff starting at 5 s, capped at 300 s.
                val delaySeconds = minOf(
                    300,
                    5 * (1 shl minOf(consecutiveRetryableFailures - 1, 6)),
                )
                DesktopPhase9EnrollmentSnapshot(
                    state = DesktopPhase9EnrollmentState.Retryable(
                        stage = result.stage,
                        code = result.code,
                    ),
                    nextAttemptAt = now + delaySeconds.seconds,
                )
            }

            is WindowsCredentialReadinessResult.Failed -> {
                consecutiveRetryableFailures = 0
                DesktopPhase9EnrollmentSnapshot(
                    state = DesktopPhase9EnrollmentState.Failed(
                        stage = result.stage,
                        code = result.code,
                    ),
                    nextAttemptAt = now + 5.minutes,
                )
            }
        }
        // Stamps the stored snapshot with the account that produced it.
        current = snapshot.copy(accountId = prerequisites.accountId)
        // Logs after current is stored and reads the clock again, so the logged time can differ
        // slightly from now.
        when (result) {
            is WindowsCredentialReadinessResult.Retryable -> logger(
                "${clock()} Phase9 enrollment retryable " +
                    "stage=${result.stage} code=${result.code}",
            )

            is WindowsCredentialReadinessResult.Failed -> logger(
                "${clock()} Phase9 enrollment failed " +
                    "stage=${result.stage} code=${result.code}",
            )

            is WindowsCredentialReadinessResult.Terminal -> logger(
                "${clock()} Phase9 enrollment terminal " +
                    "state=${result.state}",
            )

            else -> Unit
        }
        return current
    }

    // Returns 60 s when nothing is scheduled, otherwise the remaining wait floored at 1 s, so an
    // overdue attempt still yields 1000.
    fun millisUntilNextAttempt(): Long {
        val next = current.nextAttemptAt ?: return 60_000L
        return (next - clock()).inWholeMilliseconds.coerceAtLeast(1_000L)
    }
}
