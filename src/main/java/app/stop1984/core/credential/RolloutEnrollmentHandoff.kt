/*
 * Parses the enrollment handoff object nested inside an admitted enrollment verification result.
 * It accepts only the four listed keys, schema version 1 and the rollout_enrollment_handoff
 * message type, and throws through require on any mismatch.
 */
package app.stop1984.core.credential

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

data class RolloutEnrollmentHandoff(
    val handoffId: String,
    val expiresAt: Instant,
) {
    companion object {
        internal fun parse(value: JsonObject): RolloutEnrollmentHandoff {
            value.requireExactKeys(
                "schema_version",
                "message_type",
                "handoff_id",
                "expires_at",
            )
            require(value.strictInt("schema_version") == 1)
            require(value.strictString("message_type") == "rollout_enrollment_handoff")
            // Field patterns and the instant are checked only after the envelope checks succeed.
            return RolloutEnrollmentHandoff(
                handoffId = value.strictPattern("handoff_id", ROLLOUT_ENROLLMENT_HANDOFF_ID),
                expiresAt = value.strictInstant("expires_at"),
            )
        }
    }
}
