/*
 * Declares a suspending fetch of managed profiles for an authenticated device and binding.
 */
package app.stop1984.core.credential

import app.stop1984.core.json.StrictJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

interface TargetOnlyManagedProfilesApi {

    suspend fun fetch(
        auth: CredentialDeviceAuth,
        binding: ManagedProfilesBinding,
    ): TargetOnlyProfilesResult
}

/*
 * Validates the JSON bodies a server returns for a target-only profiles request and turns them
 * into typed results. A success body goes through `parseTargetOnlyProfilesResponse`, which walks
 * root, bundle, signed transcript and payload with strict key and type checks, and throws on the
 * first mismatch. An error body goes through `parseTargetOnlyProfilesError`, which never throws
 * and yields either `Rejected` or `InvalidResponse`. The private `JsonObject` helpers hold the
 * shared rules: exact key sets, no quoted numbers or booleans, and regex-checked strings.
 */
/**
 * The 22-character tail uses the base64url alphabet, so "pfr_" plus 22 such characters is 26
 * characters in all.
 */
internal val PROFILES_REQUEST_ID = Regex("^pfr_[A-Za-z0-9_-]{22}$")
private val ACCOUNT_SUBJECT = Regex("^[A-Za-z0-9._:-]{1,64}$")
/**
 * Requires an upper-case letter first and 3 to 64 characters in total, so "AB" fails and "AB_"
 * passes.
 */
private val ERROR_CODE = Regex("^[A-Z][A-Z0-9_]{2,63}$")
private val CORRELATION_ID = Regex("^cor_[A-Za-z0-9_-]{22}$")
private val DELIVERY_MODES = setOf(
    "legacy_plaintext",
    "envelope_prepared",
    "envelope_enforced"
)
private val RECOVERY_VALUES = setOf(
    "NONE",
    "RETRY",
    "REFRESH_ACCOUNT",
    "REFRESH_PROFILES",
    "REAUTHENTICATE",
    "CONTACT_SUPPORT"
)

internal fun parseTargetOnlyProfilesResponse(
    body: String,
    context: TargetOnlyProfilesRequestContext,
    digest: ManagedTransitionDigest
): TargetOnlyProfilesResponse {
    // Runs on the raw text because the parsed `JsonObject` is a map and can no longer show a
    // repeated key.
    StrictJson.requireUniqueFields(body)
    val root = Json.parseToJsonElement(body) as? JsonObject ?: error("profiles response is invalid")
    // Exact key set: an extra or missing top-level field fails, and `freshness_proof` is only
    // required to be an object.
    root.requireKeys("schema_version", "message_type", "bundle", "freshness_proof")
    require(root.int("schema_version") == 1 && root.string("message_type") == "profiles_v2_response")
    require(root["freshness_proof"] is JsonObject)
    val bundle = root.objectValue("bundle")
    bundle.requireKeys("schema_version", "signed_transcript", "signature")
    require(bundle.int("schema_version") == 2)
    val transcript = bundle.objectValue("signed_transcript")
    transcript.requireAllowedKeys(
        required = setOf("payload", "signature_algorithm", "signing_key_id"),
        optional = setOf("delivery_receipt")
    )
    val payload = transcript.objectValue("payload")
    // A missing, quoted or false flag fails. The next check also rejects any payload that carries
    // these full-bundle fields.
    require(payload.boolean("credential_target_only"))
    require(
        listOf("catalog_id", "credential_envelopes", "connection_manifests", "routing_snapshot")
            .none(payload::containsKey)
    )
    val deliveryMode = payload.string("delivery_mode")
    require(deliveryMode in DELIVERY_MODES)
    val envelope = payload["credential_target_envelope"]
    val subject: String?
    val envelopeDigest: String?
    if (deliveryMode == "legacy_plaintext") {
        // Legacy delivery carries neither a target subject nor an envelope.
        require(!payload.containsKey("credential_target_account_subject"))
        // An explicit JSON null counts as absent, so `{"credential_target_envelope": null}` is
        // accepted in legacy mode.
        require(envelope == null || envelope == JsonNull)
        subject = null
        envelopeDigest = null
    } else {
        subject = payload.pattern("credential_target_account_subject", ACCOUNT_SUBJECT)
        // Hashes the canonical text of the envelope object. A missing envelope errors, and a
        // non-object value makes `jsonObject` throw.
        envelopeDigest = digest.sha256Base64Url(canonicalPhase9Json(envelope?.jsonObject
            ?: error("target envelope is missing")).encodeToByteArray())
        require(BASE64URL_256.matches(envelopeDigest))
    }
    // `responseJcs` is built only after every check has passed, from the whole root rather
    // than from the payload alone.
    return TargetOnlyProfilesResponse(
        context = context,
        responseJcs = canonicalPhase9Json(root),
        deliveryMode = deliveryMode,
        bundleId = payload.pattern("bundle_id", BUNDLE_ID),
        bundleRevision = payload.long("bundle_revision").also { require(it >= 0L) },
        accountSubject = subject,
        credentialTargetEnvelopeDigest = envelopeDigest,
        profileKeyset = payload["profile_keyset"] as? JsonObject
    )
}

/**
 * `runCatching` turns every failed check, including a non-4xx status, into `InvalidResponse`, so
 * callers never see an exception.
 */
internal fun parseTargetOnlyProfilesError(status: Int, body: String): TargetOnlyProfilesResult = runCatching {
    require(status in 400..499)
    StrictJson.requireUniqueFields(body)
    val root = Json.parseToJsonElement(body) as? JsonObject ?: error("profiles error is invalid")
    root.requireKeys("schema_version", "message_type", "error")
    require(root.int("schema_version") == 1 && root.string("message_type") == "error")
    val error = root.objectValue("error")
    error.requireKeys("code", "message", "retryable", "recovery", "correlation_id")
    val code = error.pattern("code", ERROR_CODE)
    val recovery = error.string("recovery")
    require(recovery in RECOVERY_VALUES)
    // The correlation id and message length are validated but not kept in `Rejected`.
    error.pattern("correlation_id", CORRELATION_ID)
    require(error.string("message").length in 1..240)
    TargetOnlyProfilesResult.Rejected(
        code = code,
        retryable = error.boolean("retryable"),
        recovery = recovery
    )
}.getOrDefault(TargetOnlyProfilesResult.InvalidResponse)

/**
 * Compares sets, so key order and repeated names in `expected` do not matter.
 */
private fun JsonObject.requireKeys(vararg expected: String) {
    require(keys == expected.toSet()) { "target-only response fields are invalid" }
}

/**
 * Required keys must all be present, and any other key must be listed in `optional`.
 */
private fun JsonObject.requireAllowedKeys(required: Set<String>, optional: Set<String>) {
    require(keys.containsAll(required) && keys.all { it in required || it in optional })
}

private fun JsonObject.objectValue(name: String): JsonObject = this[name] as? JsonObject
    ?: error("target-only response object is invalid")

private fun JsonObject.string(name: String): String {
    val value = this[name] as? JsonPrimitive ?: error("target-only response string is invalid")
    require(value.isString)
    return value.content
}

/**
 * The regex must match the whole string, because `matches` anchors at both ends.
 */
private fun JsonObject.pattern(name: String, pattern: Regex): String = string(name)
    .also { require(pattern.matches(it)) }

private fun JsonObject.int(name: String): Int {
    val value = this[name] as? JsonPrimitive ?: error("target-only response integer is invalid")
    // Rejects quoted numbers such as "1". `intOrNull` is null for 1.5, for values outside Int
    // range and for JSON null, all of which then error.
    require(!value.isString)
    return value.intOrNull ?: error("target-only response integer is invalid")
}

private fun JsonObject.long(name: String): Long {
    val value = this[name] as? JsonPrimitive ?: error("target-only response integer is invalid")
    require(!value.isString)
    return value.longOrNull ?: error("target-only response integer is invalid")
}

/**
 * A quoted "true" is rejected, so only a bare JSON boolean literal passes.
 */
private fun JsonObject.boolean(name: String): Boolean {
    val value = this[name] as? JsonPrimitive ?: error("target-only response boolean is invalid")
    require(!value.isString)
    return value.booleanOrNull ?: error("target-only response boolean is invalid")
}
