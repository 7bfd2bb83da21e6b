/*
 * Turns an incoming JSON challenge into a typed RolloutAdmissionChallenge. The constructor is
 * private, so parse is the only way to build one, and it checks every field before keeping the
 * kind, device id, installation id and expiry. The whole object stays in value so
 * RolloutAdmissionIntent.authorityFrom can later copy its challenge id, nonce, observation and
 * package identity.
 */
package app.stop1984.core.credential

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

class RolloutAdmissionChallenge private constructor(
    val kind: RolloutAdmissionKind,
    val deviceId: String,
    val installationId: String,
    val expiresAt: Instant,
    val value: JsonObject,
) {
    companion object {
        fun parse(value: JsonObject): RolloutAdmissionChallenge {
            value.requireExactKeys(
                "schema_version",
                "message_type",
                "challenge_id",
                "request_nonce",
                "requested_kind",
                "device_id",
                "installation_observation",
                "package_identity",
                "challenge_expires_at",
            )
            // Each failed require throws IllegalArgumentException, so schema_version 2 or any
            // other message_type never yields an instance.
            require(value.strictInt("schema_version") == 1)
            require(value.strictString("message_type") == "rollout_admission_local_challenge")
            value.strictPattern("challenge_id", ROLLOUT_CHALLENGE_ID)
            value.strictPattern("request_nonce", ROLLOUT_BASE64URL_256)
            val kind = RolloutAdmissionKind.fromWireValue(value.strictString("requested_kind"))
            val deviceId = value.strictPattern("device_id", ROLLOUT_DEVICE_ID)
            val observation = value.strictObject("installation_observation")
            // The observation is checked against the requested kind, which is why kind must be
            // parsed first.
            validateInstallationObservation(observation, kind)
            validatePackageIdentity(value.strictObject("package_identity"))
            val expiresAt = value.strictInstant("challenge_expires_at")
            return RolloutAdmissionChallenge(
                kind,
                deviceId,
                observation.strictPattern("installation_id", ROLLOUT_INSTALLATION_ID),
                expiresAt,
                value,
            )
        }
    }
}
