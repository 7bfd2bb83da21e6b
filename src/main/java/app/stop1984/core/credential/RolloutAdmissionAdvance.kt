/*
 * Suspending step that advances rollout admission for one device.
 */
package app.stop1984.core.credential

interface RolloutAdmissionAdvance {
    suspend fun advance(requestedKind: RolloutAdmissionKind, deviceId: String): RolloutAdmissionAdvanceResult
}
