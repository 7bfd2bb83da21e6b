/*
 * Immutable enrollment view; the defaults mean Dormant, with no scheduled attempt and no account.
 */
package app.stop1984.desktop

import kotlin.time.Instant

internal data class DesktopPhase9EnrollmentSnapshot(
    val state: DesktopPhase9EnrollmentState = DesktopPhase9EnrollmentState.Dormant,
    val nextAttemptAt: Instant? = null,
    val accountId: Long? = null,
)
