/*
 * Builds and parses the request that rolls a managed delivery back from envelope_prepared to
 * legacy_plaintext, keeping the exact JSON bytes its digest covers. create assembles the body from
 * the session auth and prepare receipt, then encodes it canonically. It sends those bytes through
 * restore, so new and received requests pass the same checks. restore checks size, structure and
 * fixed values, computes the digest, and extracts the identifiers. Each instance keeps its own
 * copy of the bytes.
 */
package app.stop1984.core.credential

import app.stop1984.core.json.StrictJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class TargetOnlyManagedRollbackRequest private constructor(
    val idempotencyKey: String,
    val deviceId: String,
    val transitionId: String,
    val preparedBundleId: String,
    val preparedBundleDigest: String,
    val requestDigest: String,
    private val requestBytes: ByteArray,
) {
    /**
     * Returns a fresh copy on every call, so a caller cannot change the bytes that requestDigest
     * was computed over.
     */
    fun exactBytes(): ByteArray = requestBytes.copyOf()

    /**
     * The body carries the device session token, so none of it is printed.
     */
    override fun toString(): String = "TargetOnlyManagedRollbackRequest(request=<redacted>)"

    companion object {
        fun create(
            auth: CredentialDeviceAuth,
            idempotencyKey: String,
            prepared: TargetOnlyPrepareReceipt,
            digest: ManagedTransitionDigest,
        ): TargetOnlyManagedRollbackRequest {
            val bytes =
                canonicalPhase9Json(
                        rollbackBody(
                            auth,
                            idempotencyKey,
                            prepared.transitionId,
                            prepared.preparedBundleId,
                            prepared.preparedBundleDigest,
                            "owner requested legacy profiles",
                        ),
                    )
                    .encodeToByteArray()
            // No expected digest is passed because the digest is computed from these freshly built
            // bytes, so there is nothing to compare it with.
            return restore(exactBytes = bytes, expectedDigest = null, digest = digest)
        }

        fun restore(
            exactBytes: ByteArray,
            expectedDigest: String?,
            digest: ManagedTransitionDigest,
        ): TargetOnlyManagedRollbackRequest {
            // Empty input and input over 65,536 bytes are rejected before any decoding.
            require(exactBytes.size in 1..65_536)
            val text = exactBytes.decodeToString()
            // Duplicate keys are checked on the raw text, because a JsonObject is a map and could
            // not show them after parsing.
            StrictJson.requireUniqueFields(text)
            val body = Json.parseToJsonElement(text) as? JsonObject ?: error("Target-only rollback request is invalid")
            // Any difference in whitespace or key order from the canonical form rejects the input,
            // so a body has only one accepted byte form and one digest.
            require(text == canonicalPhase9Json(body))
            // Missing and extra keys both fail.
            body.requireExactKeys(
                "schema_version",
                "message_type",
                "idempotency_key",
                "device_id",
                "device_session_version",
                "device_session_token",
                "transition_id",
                "current_mode",
                "target_mode",
                "prepared_bundle_id",
                "prepared_bundle_digest",
                "reason",
            )
            require(body.strictInt("schema_version") == 1)
            require(body.strictString("message_type") == "managed_delivery_rollback_request")
            require(body.strictInt("device_session_version") == 1)
            body.strictPattern("device_session_token", TARGET_ONLY_SESSION_TOKEN)
            require(body.strictString("current_mode") == "envelope_prepared")
            require(body.strictString("target_mode") == "legacy_plaintext")
            require(body.strictString("reason") == "owner requested legacy profiles")
            // The digest always covers the exact received bytes, never a re-encoding of them.
            val actualDigest = digest.sha256Base64Url(exactBytes)
            require(BASE64URL_256.matches(actualDigest))
            // The comparison uses constantTimeEquals and is skipped when expectedDigest is null.
            if (expectedDigest != null) require(constantTimeEquals(actualDigest, expectedDigest))
            val idempotencyKey = body.strictString("idempotency_key")
            requireRequestId(idempotencyKey)
            val deviceId = body.strictPattern("device_id", TARGET_ONLY_DEVICE_ID)
            val transitionId = body.strictPattern("transition_id", TRANSITION_ID)
            val preparedBundleId = body.strictPattern("prepared_bundle_id", BUNDLE_ID)
            val preparedBundleDigest = body.strictPattern("prepared_bundle_digest", BASE64URL_256)
            return TargetOnlyManagedRollbackRequest(
                idempotencyKey = idempotencyKey,
                deviceId = deviceId,
                transitionId = transitionId,
                preparedBundleId = preparedBundleId,
                preparedBundleDigest = preparedBundleDigest,
                requestDigest = actualDigest,
                requestBytes = exactBytes.copyOf(),
            )
        }
    }
}
