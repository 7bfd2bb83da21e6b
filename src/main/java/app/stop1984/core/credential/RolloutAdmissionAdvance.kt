/*
 * Suspending step that advances rollout admission for one device; the result may be null.
 */
package app.stop1984.core.credential

interface RolloutAdmissionAdvance {
    suspend fun advance(requestedKind: RolloutAdmissionKind, deviceId: String): RolloutAdmissionAdvanceResult?
}
