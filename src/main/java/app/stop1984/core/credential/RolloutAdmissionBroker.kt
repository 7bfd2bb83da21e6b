/*
 * Suspending broker contract: challenge fetches a challenge for a kind and device, and verify
 * submits a response object. Both wrap their outcome in CredentialBrokerResult.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

interface RolloutAdmissionBroker {
    suspend fun challenge(
        kind: RolloutAdmissionKind,
        deviceId: String,
    ): CredentialBrokerResult<RolloutAdmissionChallenge>

    suspend fun verify(
        response: JsonObject,
    ): CredentialBrokerResult<RolloutAdmissionVerification>
}
