/*
 * Builds and checks the JSON of the managed delivery exchange. rollbackBody validates every
 * identifier before assembling a request. parseReceipt and parseError accept a response only if
 * each object has exactly the expected keys and each value has the expected JSON type and pattern.
 * The strict helpers throw on any mismatch, so a caller gets fully checked values or an exception.
 * parseError turns that exception into InvalidResponse.
 */
@file:JvmName("ManagedDeliveryApiKt")

package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.json.StrictJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

private const val MAX_REQUEST_BYTES: Int = 64 * 1024

private const val MAX_RESPONSE_BYTES: Int = 128 * 1024

private val ERROR_CODE: Regex = Regex("^[A-Z][A-Z0-9_]{2,63}$")

/**
 * Accepts only second precision with a literal Z suffix, so offsets and fractional seconds fail;
 * ranges are checked per digit group, not against a calendar.
 */
private val TIMESTAMP: Regex = Regex(
    "^[0-9]{4}-(0[1-9]|1[0-2])-([0-2][0-9]|3[01])T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]Z$",
)

/**
 * This is the closed set parseError accepts for error.recovery; any other value makes the whole
 * response InvalidResponse.
 */
private val RECOVERY_VALUES: Set<String> = setOf(
    "NONE",
    "RETRY",
    "REFRESH_ACCOUNT",
    "REFRESH_PROFILES",
    "REAUTHENTICATE",
    "REENROLL_DEVICE",
    "UPDATE_CLIENT",
    "CONTACT_SUPPORT",
)

internal fun rollbackBody(
    auth: CredentialDeviceAuth,
    idempotencyKey: String,
    transitionId: String,
    preparedBundleId: String,
    preparedBundleDigest: String,
    reason: String,
): JsonObject {
    // Identifiers are checked before anything is built, so a malformed argument throws
    // IllegalArgumentException and no body is produced.
    requireTransition(idempotencyKey, transitionId, preparedBundleId, preparedBundleDigest)
    // The reason must already be trimmed: " retry" fails because trimming changes it, and a tab or
    // newline fails the control-character check.
    require(
        reason.isNotBlank() &&
            reason == reason.trim() &&
            reason.length <= 240 &&
            reason.none(Char::isISOControl),
    )
    return buildJsonObject {
        put("schema_version", 1)
        put("message_type", "managed_delivery_rollback_request")
        put("idempotency_key", idempotencyKey)
        put("device_id", auth.deviceId)
        put("device_session_version", auth.credentials.version)
        put("device_session_token", auth.credentials.token)
        put("transition_id", transitionId)
        // The mode pair is fixed, so this body only ever asks to move from envelope_prepared back
        // to legacy_plaintext.
        put("current_mode", "envelope_prepared")
        put("target_mode", "legacy_plaintext")
        put("prepared_bundle_id", preparedBundleId)
        put("prepared_bundle_digest", preparedBundleDigest)
        put("reason", reason)
    }
}

internal fun requireTransition(
    idempotencyKey: String,
    transitionId: String,
    preparedBundleId: String,
    preparedBundleDigest: String,
) {
    requireRequestId(idempotencyKey)
    require(transitionId.matches(TRANSITION_ID) && preparedBundleId.matches(BUNDLE_ID))
    require(preparedBundleDigest.matches(BASE64URL_256))
}

internal fun JsonObject.strictTimestamp(name: String): String =
    strictString(name).also { require(it.matches(TIMESTAMP)) }

internal fun parseReceipt(
    root: JsonObject,
    schema: String,
): JsonObject {
    // The envelope is checked layer by layer. The signature must be 86 base64url characters, the
    // unpadded length of a 64-byte Ed25519 signature. The payload is returned only after the
    // algorithm and schema name match.
    root.requireExactKeys("schema_version", "signed_transcript", "signature")
    require(root.strictInt("schema_version") == 1)
    require(root.strictString("signature").matches(SIGNATURE))
    val transcript = root.strictObject("signed_transcript")
    transcript.requireExactKeys("payload", "signature_algorithm", "signing_key_id")
    require(transcript.strictString("signature_algorithm") == "Ed25519")
    transcript.strictPattern("signing_key_id", PROFILE_SIGNING_KEY_ID)
    val payload = transcript.strictObject("payload")
    require(payload.strictString("schema") == schema)
    require(payload.strictInt("schema_version") == 1)
    return payload
}

private val TARGET_ONLY_ROLLBACK_REASON: String = "owner requested legacy profiles"

// Visits every byte regardless of mismatches so timing does not reveal where inputs differ.
internal fun constantTimeEquals(left: String, right: String): Boolean {
    val leftBytes = left.encodeToByteArray()
    val rightBytes = right.encodeToByteArray()
    return try {
        // Seeding with the length xor makes unequal lengths fail even when zero padding hides
        // them: "ab" against "ab" plus a NUL byte matches every padded byte, but 2 xor 3 leaves 1.
        var difference = leftBytes.size xor rightBytes.size
        for (index in 0 until maxOf(leftBytes.size, rightBytes.size)) {
            val leftByte = if (index < leftBytes.size) leftBytes[index].toInt() else 0
            val rightByte = if (index < rightBytes.size) rightBytes[index].toInt() else 0
            difference = difference or (leftByte xor rightByte)
        }
        difference == 0
    } finally {
        // The encoded copies are zeroed in finally, even if the comparison throws.
        leftBytes.fill(0)
        rightBytes.fill(0)
    }
}

/**
 * Any exception from the parser or a check is caught by runCatching and becomes InvalidResponse.
 */
internal fun parseError(response: AccountHttpResponse): ManagedDeliveryHttpResult<Nothing> = runCatching {
    // Duplicates are checked on the raw text because the parsed JsonObject is a map and can no
    // longer show them.
    StrictJson.requireUniqueFields(response.body)
    val root = Json.parseToJsonElement(response.body) as? JsonObject
        ?: error("managed delivery error is invalid")
    root.requireExactKeys("schema_version", "message_type", "error")
    require(root.strictInt("schema_version") == 1 && root.strictString("message_type") == "error")
    val error = root.strictObject("error")
    // correlation_id must be present but its value is never read, and message is validated but not
    // returned.
    error.requireExactKeys("code", "message", "retryable", "recovery", "correlation_id")
    require(error.strictString("message").let { it.length in 1..240 && it.none(Char::isISOControl) })
    val recovery = error.strictString("recovery")
    require(recovery in RECOVERY_VALUES)
    ManagedDeliveryHttpResult.Rejected(
        code = error.strictPattern("code", ERROR_CODE),
        retryable = error.strictBoolean("retryable"),
        recovery = recovery,
    )
}.getOrDefault(ManagedDeliveryHttpResult.InvalidResponse)

internal val REQUEST_ID: Regex = Regex("^[A-Za-z0-9._:-]{1,64}$")

internal val TARGET_ONLY_DEVICE_ID: Regex = Regex("^[A-Za-z0-9._:-]{1,128}$")

internal val TARGET_ONLY_SESSION_TOKEN: Regex = Regex("^[A-Za-z0-9_-]{43}$")

private val PROFILE_SIGNING_KEY_ID: Regex = Regex("^psk_[A-Za-z0-9_-]{22}$")

private val SIGNATURE: Regex = Regex("^[A-Za-z0-9_-]{86}$")
