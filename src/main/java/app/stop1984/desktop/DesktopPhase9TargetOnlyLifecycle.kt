/*
 * Paces calls to the credential delivery coordinator for one selected device and account, and
 * turns each result into a time before which no further call is made. A mutex serializes trigger,
 * so the selection, snapshot and failure counter are changed by one call at a time. A caller is
 * expected to loop: call trigger, sleep for millisUntilNextAttempt, then call trigger again.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.WindowsTargetOnlyDeliveryCoordinator
import app.stop1984.core.credential.WindowsTargetOnlyDeliveryResult
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DesktopPhase9TargetOnlyLifecycle(
    private val coordinator: WindowsTargetOnlyDeliveryCoordinator,
    private val clock: () -> Instant = { Clock.System.now() },
    private val logger: (String) -> Unit = DesktopDiagnosticLog::phase9,
) {
    private val mutex = Mutex()
    private var current = DesktopPhase9TargetOnlySnapshot()
    private var selectedDeviceId: String? = null
    private var selectedAccountId: Long? = null
    // Counts consecutive Retryable results; every other result sets it back to zero.
    private var retryableFailures = 0

    suspend fun trigger(prerequisites: DesktopPhase9TargetOnlyPrerequisites): DesktopPhase9TargetOnlySnapshot =
        mutex.withLock {
            // When the prerequisites are not met, all state is dropped, so the returned snapshot
            // is Dormant with no scheduled attempt.
            if (!prerequisites.ready) {
                reset()
                return@withLock current
            }
            // A new device or account discards the previous pair's backoff, so the new pair is
            // advanced right away.
            if (selectedDeviceId != prerequisites.deviceId ||
                selectedAccountId != prerequisites.accountId
            ) {
                reset()
                selectedDeviceId = prerequisites.deviceId
                selectedAccountId = prerequisites.accountId
            }

            val now = clock()
            // A null time, after a reset or a Dormant result, never blocks the call.
            current.nextAttemptAt?.let { nextAttempt ->
                if (now < nextAttempt) return@withLock current
            }

            val result = coordinator.advance(prerequisites.deviceId)
            val nextAttempt = when (result) {
                WindowsTargetOnlyDeliveryResult.Dormant -> null
                is WindowsTargetOnlyDeliveryResult.WaitingForAdmission ->
                    result.nextAttemptAt
                is WindowsTargetOnlyDeliveryResult.RetryAt -> result.instant
                // Exponential backoff from 5 seconds, capped at 300 seconds.
                is WindowsTargetOnlyDeliveryResult.Retryable ->
                    now + minOf(300, 5 shl minOf(retryableFailures, 6)).seconds
                is WindowsTargetOnlyDeliveryResult.Failed -> now + 300.seconds
                is WindowsTargetOnlyDeliveryResult.Enforced,
                is WindowsTargetOnlyDeliveryResult.RolledBack,
                is WindowsTargetOnlyDeliveryResult.Reconciled,
                is WindowsTargetOnlyDeliveryResult.Recovered,
                -> now + 300.seconds
                is WindowsTargetOnlyDeliveryResult.Prepared -> now + 30.seconds
            }
            current = DesktopPhase9TargetOnlySnapshot(result, nextAttempt)
            when (result) {
                is WindowsTargetOnlyDeliveryResult.Retryable -> {
                    // The counter goes up after the delay has been computed. The first Retryable
                    // waits 5 seconds, the second 10 and the fourth 40. The seventh and later wait
                    // 300, because 5 shl 6 is 320. Capping the shift at 6 also keeps the Int far
                    // from overflow.
                    retryableFailures += 1
                    logger("${clock()} Phase9 target-only retryable stage=${result.stage} code=${result.code}")
                }
                is WindowsTargetOnlyDeliveryResult.Failed -> {
                    retryableFailures = 0
                    logger("${clock()} Phase9 target-only failed stage=${result.stage} code=${result.code}")
                }
                else -> retryableFailures = 0
            }
            current
        }

    fun millisUntilNextAttempt(): Long {
        // With nothing scheduled, callers poll again after one minute.
        val nextAttempt = current.nextAttemptAt ?: return 60_000
        // Overdue or nearly due times are clamped to one second; for example, 200 ms remaining
        // returns 1000.
        return (nextAttempt - clock()).inWholeMilliseconds.coerceAtLeast(1_000)
    }

    private fun reset() {
        current = DesktopPhase9TargetOnlySnapshot()
        selectedDeviceId = null
        selectedAccountId = null
        retryableFailures = 0
    }
}
