/*
 * Suspends while the enrollment lifecycle is triggered with the given prerequisites, and returns
 * the lifecycle's snapshot unchanged.
 */
package app.stop1984.desktop

internal suspend fun triggerPhase9Enrollment(
    phase9EnrollmentLifecycle: DesktopPhase9EnrollmentLifecycle,
    phase9EnrollmentPrerequisites: DesktopPhase9EnrollmentPrerequisites
): DesktopPhase9EnrollmentSnapshot {
    return phase9EnrollmentLifecycle.trigger(phase9EnrollmentPrerequisites)
}
