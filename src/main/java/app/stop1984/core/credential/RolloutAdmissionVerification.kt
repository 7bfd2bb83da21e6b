/*
 * Parses a rollout admission verification result from JSON into either an Admitted or a
 * NotAdmitted outcome. parse first reads outcome and requested_kind, because together they decide
 * which keys beyond the shared root set may appear. It then checks the shared header: schema
 * version 1, message type, account hash, floor scope, revision, state and response digests, and
 * expiry. Only then does it build the matching subtype. Both subtypes expose those header fields
 * through the sealed interface and keep the untouched JsonObject in value. Bad input fails with
 * require (IllegalArgumentException) or error (IllegalStateException), never with a partial
 * result.
 */
package app.stop1984.core.credential

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

sealed interface RolloutAdmissionVerification {
    val kind: RolloutAdmissionKind
    val accountIdHash: String
    val authorityRevision: Long
    val authorityStateDigest: String
    val responseDigest: String
    val expiresAt: Instant
    val value: JsonObject

    /**
     * Enrollment-only fields are null for other kinds, and enrollmentHandoff is also null when the
     * acceptance is exact_acknowledgement.
     */
    class Admitted(
        override val kind: RolloutAdmissionKind,
        override val accountIdHash: String,
        override val authorityRevision: Long,
        override val authorityStateDigest: String,
        override val responseDigest: String,
        override val expiresAt: Instant,
        val admissionId: String,
        val admissionDigest: String,
        val enrollmentAcceptance: String?,
        val enrollmentHandoff: RolloutEnrollmentHandoff?,
        override val value: JsonObject,
    ) : RolloutAdmissionVerification

    /**
     * Produced only when code matches the kind's expected code and the poll delay lies within 30
     * to 3600 seconds.
     */
    class NotAdmitted(
        override val kind: RolloutAdmissionKind,
        override val accountIdHash: String,
        override val authorityRevision: Long,
        override val authorityStateDigest: String,
        override val responseDigest: String,
        override val expiresAt: Instant,
        val code: String,
        val nextPollAfterSeconds: Int,
        override val value: JsonObject,
    ) : RolloutAdmissionVerification

    companion object {
        fun parse(value: JsonObject): RolloutAdmissionVerification {
            val outcome = value.strictString("outcome")
            val kind = RolloutAdmissionKind.fromWireValue(value.strictString("requested_kind"))
            val rootKeys = setOf(
                "schema_version",
                "message_type",
                "outcome",
                "requested_kind",
                "account_id_hash",
                "floor_scope",
                "authority_revision",
                "authority_state_digest",
                "response_digest",
                "expires_at",
            )
            // Allowed key counts: 10 root keys plus 2 for not_admitted or non-enrollment admitted
            // (12), 3 with exact_acknowledgement (13), or 4 otherwise (14).
            val terminalKeys = when (outcome) {
                "admitted" -> buildSet {
                    add("admission_id")
                    add("admission_digest")
                    if (kind == RolloutAdmissionKind.ENROLLMENT) {
                        add("enrollment_acceptance")
                        // Read before the key-set check, so an enrollment result lacking
                        // enrollment_acceptance fails here instead of being allowed to omit it.
                        val acceptance = value.strictString("enrollment_acceptance")
                        require(acceptance in ROLLOUT_ENROLLMENT_ACCEPTANCE_VALUES)
                        if (acceptance != "exact_acknowledgement") add("enrollment_handoff")
                    }
                }
                "not_admitted" -> setOf("not_admitted_code", "next_poll_after_seconds")
                else -> error("rollout admission outcome is invalid")
            }
            // The combined set depends on outcome and kind, so one shape check covers every
            // variant.
            value.requireExactKeys(*(rootKeys + terminalKeys).toTypedArray())
            require(value.strictInt("schema_version") == 1)
            require(
                value.strictString("message_type") ==
                    "rollout_admission_verification_result",
            )
            val accountIdHash = value.strictPattern(
                "account_id_hash",
                ROLLOUT_BASE64URL_256,
            )
            // Needs the already parsed account hash, which is why account_id_hash is read first.
            validateFloorScope(
                value.strictObject("floor_scope"),
                kind,
                accountIdHash,
            )
            val revision = value.strictLong("authority_revision")
            val stateDigest = value.strictPattern(
                "authority_state_digest",
                ROLLOUT_BASE64URL_256,
            )
            val responseDigest = value.strictPattern(
                "response_digest",
                ROLLOUT_BASE64URL_256,
            )
            val expiresAt = value.strictInstant("expires_at")
            // Branches on the same outcome string used for the key set, so fields read here were
            // already admitted by requireExactKeys.
            return when (outcome) {
                "admitted" -> Admitted(
                    kind = kind,
                    accountIdHash = accountIdHash,
                    authorityRevision = revision,
                    authorityStateDigest = stateDigest,
                    responseDigest = responseDigest,
                    expiresAt = expiresAt,
                    admissionId = value.strictPattern(
                        "admission_id",
                        ROLLOUT_ADMISSION_ID,
                    ),
                    admissionDigest = value.strictPattern(
                        "admission_digest",
                        ROLLOUT_BASE64URL_256,
                    ),
                    enrollmentAcceptance = value["enrollment_acceptance"]
                        ?.let { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                        ?: if (value.containsKey("enrollment_acceptance")) error(
                            "rollout enrollment acceptance is invalid",
                        ) else null,
                    enrollmentHandoff = value["enrollment_handoff"]?.let {
                        // A present handoff that is not a JSON object fails here, and its contents
                        // are validated by RolloutEnrollmentHandoff.parse.
                        RolloutEnrollmentHandoff.parse(
                            it as? JsonObject ?: error("rollout enrollment handoff is invalid"),
                        )
                    },
                    value = value,
                )

                "not_admitted" -> {
                    val code = value.strictString("not_admitted_code")
                    // Each kind has exactly one acceptable not-admitted code, taken from
                    // notAdmittedCode.
                    require(code == kind.notAdmittedCode())
                    val delay = value.strictInt("next_poll_after_seconds")
                    // Inclusive bounds: 30 and 3600 pass, while 29 or 3601 throws.
                    require(delay in 30..3600)
                    NotAdmitted(
                        kind = kind,
                        accountIdHash = accountIdHash,
                        authorityRevision = revision,
                        authorityStateDigest = stateDigest,
                        responseDigest = responseDigest,
                        expiresAt = expiresAt,
                        code = code,
                        nextPollAfterSeconds = delay,
                        value = value,
                    )
                }

                else -> error("rollout admission outcome is invalid")
            }
        }
    }
}
