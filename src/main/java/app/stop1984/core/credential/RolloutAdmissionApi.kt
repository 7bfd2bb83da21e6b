/*
 * Suspending contract that queries rollout admission for an authenticated device and intent, whose
 * HTTP result may be null.
 */
package app.stop1984.core.credential

interface RolloutAdmissionApi {
    suspend fun query(
        auth: CredentialDeviceAuth,
        intent: RolloutAdmissionIntent,
    ): RolloutAdmissionHttpResult?
}
