/*
 * Suspends while the target-only lifecycle is triggered with its prerequisites, and passes back
 * the resulting snapshot directly.
 */
package app.stop1984.desktop

internal suspend fun triggerPhase9TargetOnly(lifecycle: DesktopPhase9TargetOnlyLifecycle, prerequisites: DesktopPhase9TargetOnlyPrerequisites): DesktopPhase9TargetOnlySnapshot = lifecycle.trigger(prerequisites)
