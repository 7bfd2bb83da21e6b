/*
 * Builds and re-validates the commit request that moves a managed delivery from envelope_prepared
 * to envelope_enforced. create fills the fields from device auth and a prepare receipt,
 * canonicalizes them, and passes the bytes to restore, so new and stored requests pass the same
 * checks. restore checks every field, hashes the exact bytes and keeps a private copy, which
 * callers send through exactBytes().
 */
package app.stop1984.core.credential

import app.stop1984.core.json.StrictJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Only create and restore can build an instance, so every field has passed restore's checks and
 * requestDigest always matches requestBytes.
 */
class TargetOnlyManagedCommitRequest private constructor(
    val idempotencyKey: String,
    val deviceId: String,
    val deviceSessionVersion: Int,
    private val deviceSessionToken: String,
    val transitionId: String,
    val preparedBundleId: String,
    val preparedBundleDigest: String,
    val requestDigest: String,
    private val requestBytes: ByteArray,
) {
    /**
     * Returns a fresh copy on each call, so callers cannot change the stored bytes that
     * requestDigest was computed over.
     */
    fun exactBytes(): ByteArray = requestBytes.copyOf()

    /**
     * Uses infix and instead of &&, so all three comparisons run even when an earlier one is
     * already false.
     */
    fun hasExactDeviceAuth(auth: CredentialDeviceAuth): Boolean =
        constantTimeEquals(deviceId, auth.deviceId) and
            (deviceSessionVersion == auth.credentials.version) and
            constantTimeEquals(deviceSessionToken, auth.credentials.token)

    /**
     * Leaves out the session token and bundle fields, and shows the request body only as
     * <redacted>.
     */
    override fun toString(): String =
        "TargetOnlyManagedCommitRequest(" +
            "idempotencyKey=$idempotencyKey, deviceId=$deviceId, " +
            "transitionId=$transitionId, requestDigest=$requestDigest, request=<redacted>)"

    companion object {
        fun create(
            auth: CredentialDeviceAuth,
            idempotencyKey: String,
            prepared: TargetOnlyPrepareReceipt,
            digest: ManagedTransitionDigest,
        ): TargetOnlyManagedCommitRequest {
            requireRequestId(idempotencyKey)
            val body = buildJsonObject {
                put("schema_version", 1)
                put("message_type", "managed_delivery_commit_request")
                put("idempotency_key", idempotencyKey)
                put("device_id", auth.deviceId)
                put("device_session_version", auth.credentials.version)
                put("device_session_token", auth.credentials.token)
                put("transition_id", prepared.transitionId)
                put("current_mode", "envelope_prepared")
                put("target_mode", "envelope_enforced")
                put("prepared_bundle_id", prepared.preparedBundleId)
                put("prepared_bundle_digest", prepared.preparedBundleDigest)
            }
            // Passing null skips the expected-digest comparison, but restore still applies every
            // field rule; for example, an auth whose session version is not 1 makes create throw.
            return restore(canonicalPhase9Json(body).encodeToByteArray(), null, digest)
        }

        // Accepts only the exact canonical encoding of a commit request with the expected fields.
        fun restore(
            exactBytes: ByteArray,
            expectedDigest: String?,
            digest: ManagedTransitionDigest,
        ): TargetOnlyManagedCommitRequest {
            // Bounds the input to 1 through 65536 bytes, so an empty array is rejected before
            // decoding.
            require(exactBytes.size in 1..65536)
            val text = exactBytes.decodeToString()
            // Duplicate keys are checked on the raw text, since a parsed JsonObject can hold each
            // key only once.
            StrictJson.requireUniqueFields(text)
            val body = Json.parseToJsonElement(text) as? JsonObject
                ?: error("Target-only commit request is invalid")
            // Re-serializing the parsed object must reproduce the input exactly, so text that
            // differs from canonicalPhase9Json output is rejected and the digest covers one
            // encoding only.
            require(text == canonicalPhase9Json(body))
            body.requireExactKeys(
                "schema_version", "message_type", "idempotency_key",
                "device_id", "device_session_version", "device_session_token",
                "transition_id", "current_mode", "target_mode",
                "prepared_bundle_id", "prepared_bundle_digest",
            )
            require(strictInt(body, "schema_version") == 1)
            require(strictString(body, "message_type") == "managed_delivery_commit_request")
            val idempotencyKey = strictString(body, "idempotency_key")
            requireRequestId(idempotencyKey)
            val deviceId = strictString(body, "device_id")
            // The 128-character cap applies on top of the pattern.
            require(deviceId.length in 1..128 && TARGET_ONLY_DEVICE_ID.matches(deviceId))
            val sessionVersion = strictInt(body, "device_session_version")
            require(sessionVersion == 1)
            val sessionToken = strictPattern(
                body,
                "device_session_token",
                TARGET_ONLY_SESSION_TOKEN,
            )
            val transitionId = strictPattern(body, "transition_id", TRANSITION_ID)
            require(strictString(body, "current_mode") == "envelope_prepared")
            require(strictString(body, "target_mode") == "envelope_enforced")
            val preparedBundleId = strictPattern(body, "prepared_bundle_id", BUNDLE_ID)
            val preparedBundleDigest = strictPattern(
                body,
                "prepared_bundle_digest",
                BASE64URL_256,
            )
            // Hashes the received bytes, which the canonical check has already tied to the parsed
            // body.
            val actualDigest = digest.sha256Base64Url(exactBytes)
            require(BASE64URL_256.matches(actualDigest))
            // If the expected digest is null, this comparison is skipped; otherwise the computed
            // digest must match it in constant time.
            if (expectedDigest != null) {
                require(constantTimeEquals(actualDigest, expectedDigest))
            }
            return TargetOnlyManagedCommitRequest(
                idempotencyKey = idempotencyKey,
                deviceId = deviceId,
                deviceSessionVersion = sessionVersion,
                deviceSessionToken = sessionToken,
                transitionId = transitionId,
                preparedBundleId = preparedBundleId,
                preparedBundleDigest = preparedBundleDigest,
                requestDigest = actualDigest,
                requestBytes = exactBytes.copyOf(),
            )
        }
    }
}
