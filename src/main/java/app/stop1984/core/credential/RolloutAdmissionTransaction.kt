/*
 * Holds an admission request tied to its challenge. Construction checks that kind, device, key,
 * digest and authority all agree, and the intent is rebuilt from the stored challenge on demand.
 */
package app.stop1984.core.credential

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

/** Admission intent bound to the challenge it was created for. */
data class RolloutAdmissionTransaction(
    val requestedKind: RolloutAdmissionKind,
    val deviceId: String,
    val challenge: JsonObject,
    val idempotencyKey: String,
    val requestAuthority: JsonObject,
    val requestAuthorityDigest: String,
    val createdAt: Instant,
) {
    init {
        val parsed = RolloutAdmissionChallenge.parse(challenge)
        require(parsed.kind == requestedKind && parsed.deviceId == deviceId)
        // The key must be 1 to 64 characters long and match the request-id pattern.
        require(
            idempotencyKey.length in 1..<65 &&
                ROLLOUT_COORDINATOR_REQUEST_ID.matches(idempotencyKey),
        )
        require(ROLLOUT_COORDINATOR_DIGEST.matches(requestAuthorityDigest))
        // The authority must equal the one derived from the parsed challenge and key, so a stored
        // authority that does not match fails construction.
        require(requestAuthority == RolloutAdmissionIntent.authorityFrom(parsed, idempotencyKey))
    }

    fun intent(): RolloutAdmissionIntent =
        RolloutAdmissionIntent(
            challenge = RolloutAdmissionChallenge.parse(challenge),
            idempotencyKey = idempotencyKey,
            requestAuthority = requestAuthority,
            requestAuthorityDigest = requestAuthorityDigest,
        )
}
