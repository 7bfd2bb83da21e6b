/*
 * Builds and checks the exact JSON body of a managed-delivery prepare request that moves a device
 * from legacy_plaintext to envelope_prepared mode. create puts together the fields from the device
 * auth and capabilities, then passes the encoded bytes through restore, so new and stored requests
 * get the same checks. restore rejects bad sizes, duplicate keys, non-canonical text and
 * unexpected fields, checks each value, and computes a SHA-256 base64url digest that it may
 * compare with an expected one. Each instance keeps its own copy of the exact bytes, and toString
 * leaves out the session token.
 */
package app.stop1984.core.credential

import app.stop1984.core.json.StrictJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The constructor is private, so instances come only from create or restore and have always passed
 * restore's checks.
 */
class TargetOnlyManagedPrepareRequest private constructor(
    val idempotencyKey: String,
    val deviceId: String,
    val deviceSessionVersion: Int,
    private val deviceSessionToken: String,
    val requestDigest: String,
    private val requestBytes: ByteArray
) {

    /**
     * Returns a copy, so callers cannot change the stored bytes that requestDigest was computed
     * over.
     */
    fun exactBytes(): ByteArray = requestBytes.copyOf()

    fun hasExactDeviceAuth(auth: CredentialDeviceAuth): Boolean {
        // The non-short-circuit `and` runs all three comparisons whatever the earlier results are,
        // and both strings are compared with constantTimeEquals.
        return constantTimeEquals(deviceId, auth.deviceId) and
            (deviceSessionVersion == auth.credentials.version) and
            constantTimeEquals(deviceSessionToken, auth.credentials.token)
    }

    override fun toString(): String {
        // Leaves out the session token and the raw request bytes, which also contain it.
        return "TargetOnlyManagedPrepareRequest(" +
            "idempotencyKey=$idempotencyKey, " +
            "deviceId=$deviceId, " +
            "deviceSessionVersion=$deviceSessionVersion, " +
            "requestDigest=$requestDigest, " +
            "request=<redacted>)"
    }

    companion object {
        fun create(
            auth: CredentialDeviceAuth,
            idempotencyKey: String,
            executionCapabilities: TargetOnlyExecutionCapabilities,
            digest: ManagedTransitionDigest,
        ): TargetOnlyManagedPrepareRequest {
            requireRequestId(idempotencyKey)
            val request = buildJsonObject {
                put("schema_version", 1)
                put("message_type", "managed_delivery_prepare_request")
                put("idempotency_key", idempotencyKey)
                put("device_id", auth.deviceId)
                put("device_session_version", auth.credentials.version)
                put("device_session_token", auth.credentials.token)
                put("current_mode", "legacy_plaintext")
                put("target_mode", "envelope_prepared")
                put("execution_capabilities", executionCapabilities.toJsonObject())
            }
            // With expectedDigest set to null, a new request goes through the same parsing,
            // canonical-form and field checks as a stored one, and gets its digest computed there.
            return restore(
                exactBytes = canonicalPhase9Json(request).encodeToByteArray(),
                expectedDigest = null,
                digest = digest,
            )
        }

        fun restore(
            exactBytes: ByteArray,
            expectedDigest: String?,
            digest: ManagedTransitionDigest,
        ): TargetOnlyManagedPrepareRequest {
            // The size is checked before decoding, so an empty array or one over 65536 bytes fails
            // before any parsing.
            require(exactBytes.size in 1..65536) {
                "Target-only prepare request size is invalid"
            }
            val text = exactBytes.decodeToString()
            // Duplicate keys are rejected on the raw text, before it is parsed into an object.
            StrictJson.requireUniqueFields(text)
            val root = Json.parseToJsonElement(text) as? JsonObject
                ?: error("Target-only prepare request is invalid")
            // Serialising the parsed object again and comparing it with the input text means any
            // other spacing or key order fails, so each request has a single byte form and a
            // single digest.
            require(text == canonicalPhase9Json(root)) {
                "Target-only prepare request is not canonical"
            }
            root.requireExactKeys(
                "schema_version",
                "message_type",
                "idempotency_key",
                "device_id",
                "device_session_version",
                "device_session_token",
                "current_mode",
                "target_mode",
                "execution_capabilities",
            )
            require(root.strictInt("schema_version") == 1)
            require(root.strictString("message_type") ==
                "managed_delivery_prepare_request")
            val idempotencyKey = root.strictString("idempotency_key")
            requireRequestId(idempotencyKey)
            val deviceId = root.strictString("device_id")
            require(deviceId.length in 1..128 && TARGET_ONLY_DEVICE_ID.matches(deviceId))
            val deviceSessionVersion = root.strictInt("device_session_version")
            require(deviceSessionVersion == 1)
            val deviceSessionToken = root.strictPattern(
                "device_session_token",
                TARGET_ONLY_SESSION_TOKEN,
            )
            require(root.strictString("current_mode") == "legacy_plaintext")
            require(root.strictString("target_mode") == "envelope_prepared")
            // This runs only as a check, and the parsed capabilities are thrown away.
            TargetOnlyExecutionCapabilities.fromJsonObject(
                root.strictObject("execution_capabilities"),
            )
            val actualDigest = digest.sha256Base64Url(exactBytes)
            require(actualDigest.matches(BASE64URL_256))
            // When this is null, as it is from create, nothing is compared and the computed digest
            // is simply stored.
            if (expectedDigest != null) {
                require(
                    expectedDigest.matches(BASE64URL_256) &&
                        constantTimeEquals(actualDigest, expectedDigest),
                ) { "Target-only prepare request digest is invalid" }
            }
            return TargetOnlyManagedPrepareRequest(
                idempotencyKey = idempotencyKey,
                deviceId = deviceId,
                deviceSessionVersion = deviceSessionVersion,
                deviceSessionToken = deviceSessionToken,
                requestDigest = actualDigest,
                requestBytes = exactBytes.copyOf(),
            )
        }
    }
}
