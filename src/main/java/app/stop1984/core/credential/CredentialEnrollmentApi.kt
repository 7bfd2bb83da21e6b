/*
 * Declares suspend calls for credential enrollment, each authenticated by a CredentialDeviceAuth
 * and returning a CredentialHttpResult. They cover preparing and polling an owner approval,
 * registering a pending public key, then fetching a challenge and submitting a proof for that key.
 * The only behaviour defined here is the default registerWithOrigin, which routes to register.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.json.StrictJson
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

interface CredentialEnrollmentApi {
    suspend fun prepareApproval(
        auth: CredentialDeviceAuth,
        idempotencyKey: String,
        subject: EnrollmentSubject
    ): CredentialHttpResult<OwnerApprovalPrepare>

    suspend fun approvalStatus(
        auth: CredentialDeviceAuth,
        approvalId: String,
        subjectDigest: String
    ): CredentialHttpResult<OwnerApprovalStatus>

    suspend fun register(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        publicKey: String,
        publicKeySha256: String,
        ownerApproval: JsonObject,
        enrollmentCapability: JsonObject
    ): CredentialHttpResult<CredentialRegisterResponse>

    suspend fun registerWithOrigin(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        publicKey: String,
        publicKeySha256: String,
        ownerApproval: JsonObject,
        enrollmentCapability: JsonObject,
        resetReceipt: JsonObject?
    ): CredentialHttpResult<CredentialRegisterResponse> = if (resetReceipt == null) {
        // With no reset receipt, every argument is forwarded unchanged to register.
        register(
            auth = auth,
            installationId = installationId,
            pendingKeyHandle = pendingKeyHandle,
            publicKey = publicKey,
            publicKeySha256 = publicKeySha256,
            ownerApproval = ownerApproval,
            enrollmentCapability = enrollmentCapability
        )
    } else {
        // A non-null reset receipt yields InvalidResponse without calling register, unless an
        // implementation overrides this method.
        CredentialHttpResult.InvalidResponse
    }

    suspend fun challenge(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        keyId: String
    ): CredentialHttpResult<CredentialChallengeResponse>

    /**
     * The result stays an untyped JsonObject instead of a dedicated response type.
     */
    suspend fun submitProof(
        auth: CredentialDeviceAuth,
        pendingKeyHandle: String,
        challengeId: String,
        keyId: String,
        proof: String
    ): CredentialHttpResult<JsonObject>
}

/*
 * Turns raw JSON response bodies from the credential enrollment and owner approval endpoints into
 * typed results, and throws on any mismatch. Each parser goes through parseObject, which checks
 * the raw text and then parses it. It then demands an exact key set with requireKeys, pins
 * schema_version to 1 and message_type to a fixed value, and reads fields through strict accessors
 * that reject wrong JSON kinds and pattern mismatches. Signed sub-objects are only shape-checked
 * by requireSignedObjectShape and are passed on as raw JsonObject values. Only parseError converts
 * failures into a result, InvalidResponse; the other parsers let IllegalArgumentException or
 * IllegalStateException reach their callers.
 */
const val PHASE9_CREDENTIAL_ALGORITHM = "rsa-oaep-3072-sha256-mgf1-sha256+a256gcm"


/**
 * Any extra or missing key, wrong JSON kind, schema_version other than 1, or state other than
 * pending makes this throw instead of returning.
 */
internal fun parsePrepareResponse(response: AccountHttpResponse): OwnerApprovalPrepare {
    val body = parseObject(response.body)
    requireKeys(
        body,
        "schema_version",
        "message_type",
        "approval_id",
        "state",
        "subject_digest",
        "expires_at",
        "telegram_url",
        "poll_after_seconds",
    )
    require(strictInt(body, "schema_version") == 1)
    require(strictString(body, "message_type") == "owner_approval_prepare_response")
    require(strictString(body, "state") == "pending")
    val telegramUrl = strictString(body, "telegram_url")
    require(TELEGRAM_APPROVAL_URL.matches(telegramUrl))
    val poll = strictInt(body, "poll_after_seconds")
    // The poll interval must be 1 to 10 seconds, so a server value of 0 or 11 fails the whole
    // parse.
    require(poll in 1..10)
    return OwnerApprovalPrepare(
        strictPattern(body, "approval_id", APPROVAL_ID),
        strictPattern(body, "subject_digest", BASE64URL_256),
        strictInstant(body, "expires_at"),
        telegramUrl,
        poll,
    )
}

internal fun parseStatusResponse(response: AccountHttpResponse): OwnerApprovalStatus {
    val body = parseObject(response.body)
    // The state is read before the key check because the allowed key set depends on it, so a
    // missing or non-string state fails here with IllegalStateException.
    val state = strictString(body, "state")
    // The expected field set depends on the reported state.
    val required = mutableSetOf("schema_version", "message_type", "approval_id", "state", "subject_digest")
    // For example, an approved body must have exactly seven keys, while denied or expired bodies
    // keep just the five base keys.
    when (state) {
        "denied", "expired" -> Unit
        "pending" -> required.addAll(setOf("expires_at", "poll_after_seconds"))
        "approved" -> required.addAll(setOf("profile_keyset", "owner_approval"))
        else -> error("owner approval state is invalid")
    }
    // The spread turns the mutable set into varargs; requireKeys compares as a set, so order does
    // not matter.
    requireKeys(body, *required.toTypedArray())
    require(strictInt(body, "schema_version") == 1)
    require(strictString(body, "message_type") == "owner_approval_status_response")
    val approvalId = strictPattern(body, "approval_id", APPROVAL_ID)
    val digest = strictPattern(body, "subject_digest", BASE64URL_256)
    return when (state) {
        "pending" -> OwnerApprovalStatus.Pending(
            approvalId,
            digest,
            strictInstant(body, "expires_at"),
            strictInt(body, "poll_after_seconds").also { require(it in 1..10) },
        )
        "approved" -> OwnerApprovalStatus.Approved(
            approvalId,
            digest,
            strictObject(body, "profile_keyset").also(::requireSignedObjectShape),
            strictObject(body, "owner_approval").also(::requireSignedObjectShape),
        )
        else -> OwnerApprovalStatus.Terminal(approvalId, digest, state)
    }
}

internal fun parseRegisterResponse(response: AccountHttpResponse): CredentialRegisterResponse {
    val body = parseObject(response.body)
    requireKeys(
        body,
        "schema_version",
        "message_type",
        "installation_lineage_id",
        "pending_key_handle",
        "key_id",
        "state",
        "profile_keyset",
        "challenge",
    )
    require(strictInt(body, "schema_version") == 1)
    require(strictString(body, "message_type") == "credential_key_register_response")
    require(strictString(body, "state") == "pending_proof")
    return CredentialRegisterResponse(
        strictPattern(body, "installation_lineage_id", INSTALLATION_LINEAGE_ID),
        strictPattern(body, "pending_key_handle", PENDING_KEY_HANDLE),
        strictPattern(body, "key_id", KEY_ID),
        strictObject(body, "profile_keyset").also(::requireSignedObjectShape),
        strictObject(body, "challenge").also(::requireSignedObjectShape),
    )
}

internal fun parseChallengeResponse(response: AccountHttpResponse): CredentialChallengeResponse {
    val body = parseObject(response.body)
    // Fields are read before any key check because the allowed key set depends on result, so a
    // missing field throws from a strict accessor before extra keys are noticed.
    require(strictInt(body, "schema_version") == 1)
    require(strictString(body, "message_type") == "credential_key_challenge_response")
    val profileKeyset = strictObject(body, "profile_keyset").also(::requireSignedObjectShape)
    return when (strictString(body, "result")) {
        "challenge" -> {
            requireKeys(body, "schema_version", "message_type", "result", "profile_keyset", "challenge")
            CredentialChallengeResponse.Challenge(
                profileKeyset,
                strictObject(body, "challenge").also(::requireSignedObjectShape),
            )
        }
        "receipt" -> {
            requireKeys(body, "schema_version", "message_type", "result", "profile_keyset", "receipt")
            CredentialChallengeResponse.Receipt(
                profileKeyset,
                strictObject(body, "receipt").also(::requireSignedObjectShape),
            )
        }
        else -> error("credential challenge result is invalid")
    }
}

// Any malformed error body is reported as an invalid response.
internal fun parseError(bodyText: String): CredentialHttpResult<Nothing> = runCatching {
    val body = parseObject(bodyText)
    requireKeys(body, "schema_version", "message_type", "error")
    require(strictInt(body, "schema_version") == 1 && strictString(body, "message_type") == "error")
    val error = strictObject(body, "error")
    requireKeys(error, "code", "message", "retryable", "recovery", "correlation_id")
    val code = strictPattern(error, "code", ERROR_CODE)
    val message = strictString(error, "message")
    // The limit counts UTF-16 chars, so 240 is the most a message can have, and any line break or
    // NUL fails the parse.
    require(message.length in 1..240 && '\n' !in message && '\r' !in message && '\u0000' !in message)
    val retryable = strictBoolean(error, "retryable")
    // The recovery and correlation_id values are validated but discarded; only code and retryable
    // are carried into Rejected.
    require(RECOVERY_VALUES.contains(strictString(error, "recovery")))
    strictPattern(error, "correlation_id", CORRELATION_ID)
    CredentialHttpResult.Rejected(code, retryable)
}.getOrElse { CredentialHttpResult.InvalidResponse }

internal fun parseObject(text: String): JsonObject {
    // This runs on the raw text before parsing, because the parsed JsonObject is a map and would
    // silently keep only one value for a repeated key.
    StrictJson.requireUniqueFields(text)
    // A top-level array or primitive fails here with IllegalStateException rather than a cast
    // exception.
    return Json.parseToJsonElement(text) as? JsonObject ?: error("response must be an object")
}

/**
 * Checks only the structure: exactly three keys, schema_version 1, a non-empty transcript object,
 * and a signature made of base64url characters; no signature is checked against a key here.
 */
internal fun requireSignedObjectShape(value: JsonObject) {
    requireKeys(value, "schema_version", "signed_transcript", "signature")
    require(strictInt(value, "schema_version") == 1)
    require(strictObject(value, "signed_transcript").isNotEmpty())
    val signature = strictString(value, "signature")
    require(BASE64URL.matches(signature))
}

// Serializes JSON with object keys sorted, giving a stable canonical form.
fun canonicalPhase9Json(value: JsonElement): String = when (value) {
    is JsonObject -> value.keys.sorted()
        .joinToString(",", "{", "}") { key ->
            Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(key)) +
                ":" +
                canonicalPhase9Json(value.getValue(key))
        }
    is JsonArray -> value.joinToString(",", "[", "]") { canonicalPhase9Json(it) }
    is JsonPrimitive -> Json.encodeToString(JsonPrimitive.serializer(), value)
}

internal fun requireKeys(obj: JsonObject, vararg required: String) {
    // This uses exact set equality, so for example a body with keys {a, b, c} fails against a
    // required list of a and b.
    require(obj.keys == required.toSet()) { "response fields are invalid" }
}

/**
 * A missing or non-primitive field throws IllegalStateException, while a non-string primitive,
 * including JSON null, throws IllegalArgumentException.
 */
internal fun strictString(obj: JsonObject, name: String): String {
    val value = obj[name] as? JsonPrimitive ?: throw IllegalStateException("response string is invalid")
    require(value.isString)
    return value.content
}

/**
 * A quoted "1" fails the isString check, and 1.5 or 2147483648 gives a null intOrNull and throws.
 */
internal fun strictInt(obj: JsonObject, name: String): Int {
    val value = obj[name] as? JsonPrimitive ?: throw IllegalStateException("response integer is invalid")
    require(!value.isString)
    return value.intOrNull ?: throw IllegalStateException("response integer is invalid")
}

/**
 * Only the literal true or false gets past booleanOrNull; a quoted "true" is already rejected as a
 * string.
 */
private fun strictBoolean(obj: JsonObject, name: String): Boolean {
    val value = obj[name] as? JsonPrimitive ?: throw IllegalStateException("response boolean is invalid")
    require(!value.isString)
    return value.booleanOrNull ?: throw IllegalStateException("response boolean is invalid")
}

internal fun strictObject(obj: JsonObject, name: String): JsonObject =
    obj[name] as? JsonObject ?: throw IllegalStateException("response object is invalid")

internal fun strictPattern(obj: JsonObject, name: String, pattern: Regex): String =
    strictString(obj, name).also { requirePattern(it, pattern) }

internal fun strictInstant(obj: JsonObject, name: String): Instant {
    val text = strictString(obj, name)
    // The pattern admits only whole-second UTC times ending in Z, so fractional seconds or numeric
    // offsets fail before Instant.parse is reached.
    require(TIMESTAMP.matches(text))
    return Instant.parse(text)
}

internal fun requireDeviceId(value: String) {
    // The length cap bounds the otherwise unbounded + pattern, so for example a 129-char id made
    // of valid characters still fails.
    require(value.length in 1..128 && DEVICE_ID.matches(value))
}

internal fun requireRequestId(value: String) {
    require(value.length in 1..64 && REQUEST_ID.matches(value))
}

internal fun requirePattern(value: String, pattern: Regex) {
    require(pattern.matches(value))
}

/**
 * Each prefixed id is a fixed four-character prefix followed by exactly 22 base64url characters.
 */
internal val PENDING_KEY_HANDLE = Regex("^pkh_[A-Za-z0-9_-]{22}$")
internal val APPROVAL_ID = Regex("^apr_[A-Za-z0-9_-]{22}$")
internal val CHALLENGE_ID = Regex("^chl_[A-Za-z0-9_-]{22}$")
/**
 * Forty-three unpadded base64url characters carry 258 bits, which is the shortest length that
 * holds a 256-bit value.
 */
internal val BASE64URL_256 = Regex("^[A-Za-z0-9_-]{43}$")
internal val BASE64URL = Regex("^[A-Za-z0-9_-]+$")
private val ERROR_CODE = Regex("^[A-Z][A-Z0-9_]{2,63}$")
private val CORRELATION_ID = Regex("^cor_[A-Za-z0-9_-]{22}$")
/**
 * The link must match this exact host, path and query, with a 43-character token; any extra
 * parameter or different host fails the prepare parse.
 */
internal val TELEGRAM_APPROVAL_URL = Regex(
    "^https://t\\.me/stop1984_bot\\?start=approve_[A-Za-z0-9_-]{43}$",
)
private val TIMESTAMP = Regex(
    "^[0-9]{4}-(0[1-9]|1[0-2])-([0-2][0-9]|3[01])T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]Z$",
)
/**
 * Recovery values are compared case-sensitively against this fixed set inside parseError.
 */
private val RECOVERY_VALUES = setOf(
    "NONE",
    "RETRY",
    "REFRESH_ACCOUNT",
    "REFRESH_PROFILES",
    "REAUTHENTICATE",
    "REENROLL_DEVICE",
    "UPDATE_CLIENT",
    "CONTACT_SUPPORT",
)
