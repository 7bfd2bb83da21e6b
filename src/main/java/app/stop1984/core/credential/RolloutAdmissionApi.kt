/*
 * Suspending contract that queries rollout admission for an authenticated device and intent.
 */
package app.stop1984.core.credential

import app.stop1984.core.json.StrictJson
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

interface RolloutAdmissionApi {
    suspend fun query(
        auth: CredentialDeviceAuth,
        intent: RolloutAdmissionIntent,
    ): RolloutAdmissionHttpResult
}

/*
 * Validates the JSON of rollout admission exchanges and throws on the first mismatch.
 * parseRolloutResponse checks a signed response against the caller's intent and returns the parsed
 * root. parseRolloutError turns an error body into a Rejected result or InvalidResponse, and never
 * throws. The validate functions check nested floor scope, installation observation and package
 * identity objects. Every check goes through the strict JsonObject accessors at the bottom, which
 * throw on a missing key, a wrong JSON type or a failed pattern, and object key sets must match
 * exactly.
 */

internal val ROLLOUT_DEVICE_ID = Regex("^[A-Za-z0-9._:-]{1,128}$")
internal val ROLLOUT_REQUEST_ID = Regex("^[A-Za-z0-9._:-]{1,64}$")
/**
 * Prefixed IDs take exactly 22 base64url characters after their four-character prefix, so an ID
 * starting with rac_ is 26 characters long.
 */
internal val ROLLOUT_CHALLENGE_ID = Regex("^rac_[A-Za-z0-9_-]{22}$")
internal val ROLLOUT_INSTALLATION_ID = Regex("^ins_[A-Za-z0-9_-]{22}$")
private val ROLLOUT_LINEAGE_ID = Regex("^ilg_[A-Za-z0-9_-]{22}$")
private val ROLLOUT_BINDING_ID = Regex("^adb_[A-Za-z0-9_-]{22}$")
private val ROLLOUT_KEY_ID = Regex("^key_[A-Za-z0-9_-]{22}$")
private val ROLLOUT_PROFILE_KEY_ID = Regex("^psk_[A-Za-z0-9_-]{22}$")
internal val ROLLOUT_ADMISSION_ID = Regex("^rad_[A-Za-z0-9_-]{22}$")
internal val ROLLOUT_ENROLLMENT_HANDOFF_ID = Regex("^reh_[A-Za-z0-9_-]{22}$")
internal val ROLLOUT_ENROLLMENT_ACCEPTANCE_VALUES =
    setOf("new_acceptance", "live_acceptance_replay", "exact_acknowledgement")
/**
 * 43 unpadded base64url characters carry 258 bits, enough for 32 bytes. The 86 characters below
 * likewise fit 64 bytes, the size of an Ed25519 signature.
 */
internal val ROLLOUT_BASE64URL_256 = Regex("^[A-Za-z0-9_-]{43}$")
private val ROLLOUT_SIGNATURE = Regex("^[A-Za-z0-9_-]{86}$")
private val ROLLOUT_PRODUCT_ID = Regex("^[A-Za-z0-9._-]{3,128}$")
private val ROLLOUT_VERSION = Regex("^[A-Za-z0-9._+-]{1,64}$")
/**
 * Codes start with an uppercase letter and run 3 to 64 characters, for example
 * ROLLOUT_PREPARE_NOT_ADMITTED.
 */
private val ROLLOUT_ERROR_CODE = Regex("^[A-Z][A-Z0-9_]{2,63}$")
private val ROLLOUT_CORRELATION_ID = Regex("^cor_[A-Za-z0-9_-]{22}$")
/**
 * Admits only whole-second UTC times ending in Z, with no fraction or offset. Month and hour
 * ranges are checked here, but day 31 passes for every month.
 */
private val ROLLOUT_TIMESTAMP =
    Regex("^[0-9]{4}-(0[1-9]|1[0-2])-([0-2][0-9]|3[01])T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]Z$")
/**
 * An error body whose recovery string is outside this set is InvalidResponse.
 */
private val ROLLOUT_RECOVERY_VALUES = setOf("NONE", "RETRY", "REFRESH_ACCOUNT", "REFRESH_PROFILES", "REAUTHENTICATE", "REENROLL_DEVICE", "UPDATE_CLIENT", "CONTACT_SUPPORT")

/**
 * Failures surface as exceptions, not as a result value, so callers must catch.
 */
internal fun parseRolloutResponse(body: String, intent: RolloutAdmissionIntent): JsonObject {
    // Runs on the raw text because the parsed JsonObject, being a map, can no longer show whether
    // a key appeared twice.
    StrictJson.requireUniqueFields(body)
    val root = Json.parseToJsonElement(body) as? JsonObject
        ?: error("rollout response must be an object")
    root.requireExactKeys("schema_version", "message_type", "profile_keyset", "signed_result")
    require(root.strictInt("schema_version") == 1)
    require(root.strictString("message_type") == "rollout_admission_response")
    // The profile keyset only has its signed envelope shape checked, and its transcript contents
    // are not inspected here.
    requireSignedShape(root.strictObject("profile_keyset"))
    val result = root.strictObject("signed_result")
    requireSignedShape(result)
    val transcript = result.strictObject("signed_transcript")
    transcript.requireExactKeys("payload", "signature_algorithm", "signing_key_id")
    // The signature string itself is only checked by requireSignedShape for length and alphabet.
    require(transcript.strictString("signature_algorithm") == "Ed25519")
    require(ROLLOUT_PROFILE_KEY_ID.matches(transcript.strictString("signing_key_id")))
    val payload = transcript.strictObject("payload")
    require(payload.strictString("schema") == "stop1984.rollout-admission-result")
    require(payload.strictInt("schema_version") == 1)
    require(payload.strictString("result") in setOf("admitted", "not_admitted"))
    // Ties the result to this request. JsonObject compares as a map, so key order is ignored but
    // every echoed authority value must equal the intent.
    require(payload.strictObject("request_authority") == intent.requestAuthority)
    require(payload.strictString("request_authority_digest") == intent.requestAuthorityDigest)
    // Revision and both timestamps are read only for their type and range checks. Their values are
    // not returned or compared with each other.
    payload.strictLong("authority_revision")
    require(ROLLOUT_BASE64URL_256.matches(payload.strictString("authority_state_digest")))
    payload.strictInstant("issued_at")
    payload.strictInstant("expires_at")
    return root
}

/**
 * runCatching turns any failed check, malformed JSON included, into InvalidResponse. With
 * expectedCode set, a well-formed error carrying another code is also InvalidResponse rather than
 * Rejected.
 */
internal fun parseRolloutError(
    body: String,
    expectedCode: String? = null,
): RolloutAdmissionHttpResult = runCatching {
    StrictJson.requireUniqueFields(body)
    val root = Json.parseToJsonElement(body) as? JsonObject ?: error("rollout error must be an object")
    root.requireExactKeys("schema_version", "message_type", "error")
    require(root.strictInt("schema_version") == 1 && root.strictString("message_type") == "error")
    val error = root.strictObject("error")
    error.requireExactKeys("code", "message", "retryable", "recovery", "correlation_id")
    val code = error.strictPattern("code", ROLLOUT_ERROR_CODE)
    require(expectedCode == null || code == expectedCode)
    val message = error.strictString("message")
    // Message must be 1 to 240 characters with no CR, LF or NUL, so a 241-character message
    // invalidates the whole body.
    require(message.length in 1..240 && message.none { it == '\n' || it == '\r' || it == '\u0000' })
    val retryable = error.strictBoolean("retryable")
    require(error.strictString("recovery") in ROLLOUT_RECOVERY_VALUES)
    // Correlation ID and recovery are validated but not carried into the result. Only code and
    // retryable are.
    error.strictPattern("correlation_id", ROLLOUT_CORRELATION_ID)
    RolloutAdmissionHttpResult.Rejected(code, retryable)
}.getOrElse { RolloutAdmissionHttpResult.InvalidResponse }

/**
 * Common envelope of a signed object: schema version 1, a non-empty transcript object and an
 * 86-character signature.
 */
private fun requireSignedShape(value: JsonObject) {
    value.requireExactKeys("schema_version", "signed_transcript", "signature")
    require(value.strictInt("schema_version") == 1)
    require(value.strictObject("signed_transcript").isNotEmpty())
    require(ROLLOUT_SIGNATURE.matches(value.strictString("signature")))
}

/**
 * Enrollment observations carry only the three common keys, while prepare and enforce need all
 * six. An enrollment observation that includes a binding ID therefore fails, and so does a prepare
 * observation without one.
 */
internal fun validateInstallationObservation(value: JsonObject, kind: RolloutAdmissionKind) {
    val common = setOf("installation_id", "observed_mode", "minimum_delivery_mode")
    val enrolled = setOf("account_device_binding_id", "installation_lineage_id", "recipient_key_id")
    val keys: Set<String> = if (kind == RolloutAdmissionKind.ENROLLMENT) common else common + enrolled
    value.requireExactKeys(*keys.toTypedArray())
    require(ROLLOUT_INSTALLATION_ID.matches(value.strictString("installation_id")))
    val observed = value.strictString("observed_mode")
    val minimum = value.strictString("minimum_delivery_mode")
    // Each kind pins the mode it starts from, for example ENFORCE requires envelope_prepared. The
    // minimum delivery mode is legacy_plaintext for all three kinds.
    when (kind) {
        RolloutAdmissionKind.ENROLLMENT -> require(
            observed == "not_enrolled" && minimum == "legacy_plaintext",
        )
        RolloutAdmissionKind.PREPARE -> require(
            observed == "legacy_plaintext" && minimum == "legacy_plaintext",
        )
        RolloutAdmissionKind.ENFORCE -> require(
            observed == "envelope_prepared" && minimum == "legacy_plaintext",
        )
    }
    if (kind != RolloutAdmissionKind.ENROLLMENT) {
        require(ROLLOUT_BINDING_ID.matches(value.strictString("account_device_binding_id")))
        require(ROLLOUT_LINEAGE_ID.matches(value.strictString("installation_lineage_id")))
        require(ROLLOUT_KEY_ID.matches(value.strictString("recipient_key_id")))
    }
}

/**
 * Only windows packages pass, and both digests must be 43-character base64url strings.
 */
internal fun validatePackageIdentity(value: JsonObject) {
    value.requireExactKeys(
        "platform",
        "product_id",
        "version",
        "artifact_digest",
        "signer_digest",
    )
    require(value.strictString("platform") == "windows")
    require(ROLLOUT_PRODUCT_ID.matches(value.strictString("product_id")))
    require(ROLLOUT_VERSION.matches(value.strictString("version")))
    value.strictPattern("artifact_digest", ROLLOUT_BASE64URL_256)
    value.strictPattern("signer_digest", ROLLOUT_BASE64URL_256)
}

/**
 * The account hash must match exactly. requested_kind must equal the kind's wireValue, and the
 * nested observation is checked with that same kind, so scope and observation cannot disagree on
 * it.
 */
internal fun validateFloorScope(
    value: JsonObject,
    kind: RolloutAdmissionKind,
    accountIdHash: String,
) {
    value.requireExactKeys(
        "account_id_hash",
        "device_id",
        "installation_id",
        "requested_kind",
        "installation_observation",
        "package_identity_digest",
    )
    require(value.strictString("account_id_hash") == accountIdHash)
    value.strictPattern("device_id", ROLLOUT_DEVICE_ID)
    value.strictPattern("installation_id", ROLLOUT_INSTALLATION_ID)
    require(value.strictString("requested_kind") == kind.wireValue)
    validateInstallationObservation(value.strictObject("installation_observation"), kind)
    value.strictPattern("package_identity_digest", ROLLOUT_BASE64URL_256)
}

/**
 * Fixed error code per kind; each code fits ROLLOUT_ERROR_CODE, so it can be passed to
 * parseRolloutError as expectedCode.
 */
internal fun RolloutAdmissionKind.notAdmittedCode(): String = when (this) {
    RolloutAdmissionKind.ENROLLMENT -> "ROLLOUT_ENROLLMENT_NOT_ADMITTED"
    RolloutAdmissionKind.PREPARE -> "ROLLOUT_PREPARE_NOT_ADMITTED"
    RolloutAdmissionKind.ENFORCE -> "ROLLOUT_ENFORCEMENT_NOT_ADMITTED"
}

internal fun JsonObject.strictLong(name: String): Long {
    val value = this[name] as? JsonPrimitive ?: error("rollout admission integer is invalid")
    require(!value.isString)
    // longOrNull accepts the whole Long range, for example 9007199254740992, which the range check
    // then rejects. -1 fails there too.
    val longValue = value.longOrNull ?: error("rollout admission integer is invalid")
    // Non-negative and below 2^53, so the value stays exact as a JSON number.
    require(longValue in 0L..9_007_199_254_740_991L)
    return longValue
}
