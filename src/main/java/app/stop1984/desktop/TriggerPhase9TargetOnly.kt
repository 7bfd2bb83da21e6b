/*
 * Suspends while the target-only lifecycle is triggered with its prerequisites, and passes back
 * the resulting snapshot directly.
 */
package app.stop1984.desktop

internal suspend fun triggerPhase9TargetOnly(Phase9TargetOnlyLifecycle: DesktopPhase9TargetOnlyLifecycle, Phase9TargetOnlyPrerequisites: DesktopPhase9TargetOnlyPrerequisites): DesktopPhase9TargetOnlySnapshot = Phase9TargetOnlyLifecycle.trigger(Phase9TargetOnlyPrerequisites)
