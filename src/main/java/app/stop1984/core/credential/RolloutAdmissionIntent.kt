/*
 * Binds a parsed challenge to an idempotency key, holds the JSON request authority derived from
 * the two, and builds the outgoing admission request. The init block recomputes authorityFrom and
 * requires the result to equal the stored authority, so an intent whose authority does not match
 * its challenge and key cannot be built. request then wraps that authority, its digest and the
 * device auth in the request envelope.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class RolloutAdmissionIntent(
    val challenge: RolloutAdmissionChallenge,
    val idempotencyKey: String,
    val requestAuthority: JsonObject,
    val requestAuthorityDigest: String,
) {
    init {
        require(idempotencyKey.length in 1..64 && ROLLOUT_REQUEST_ID.matches(idempotencyKey))
        require(ROLLOUT_BASE64URL_256.matches(requestAuthorityDigest))
        // JsonObject equality compares content, so one changed nonce or key makes construction
        // fail.
        require(requestAuthority == authorityFrom(challenge, idempotencyKey))
    }

    fun request(auth: CredentialDeviceAuth): JsonObject {
        // Auth for a different device is rejected before any JSON is built.
        require(auth.deviceId == challenge.deviceId)
        return buildJsonObject {
            put("schema_version", 1)
            put("message_type", "rollout_admission_request")
            put("auth", auth.json())
            put("request_authority", requestAuthority)
            put("request_authority_digest", requestAuthorityDigest)
        }
    }

    companion object {
        fun authorityFrom(
            challenge: RolloutAdmissionChallenge,
            idempotencyKey: String,
        ): JsonObject {
            // Repeats the init key check, so authorityFrom can be called on its own before any
            // intent exists.
            require(idempotencyKey.length in 1..64 && ROLLOUT_REQUEST_ID.matches(idempotencyKey))
            val source = challenge.value
            return buildJsonObject {
                put("schema", "stop1984.rollout-admission-request-authority")
                put("schema_version", 1)
                put("idempotency_key", idempotencyKey)
                put("challenge_id", strictString(source, "challenge_id"))
                put("request_nonce", strictString(source, "request_nonce"))
                put("requested_kind", challenge.kind.wireValue)
                put("device_id", challenge.deviceId)
                put("installation_observation", strictObject(source, "installation_observation"))
                put("package_identity", strictObject(source, "package_identity"))
            }
        }
    }
}
