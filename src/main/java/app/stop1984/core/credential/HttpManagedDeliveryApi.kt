/*
 * Runs a three-step delivery-mode change for a device over HTTP POST. Prepare moves the mode from
 * legacy_plaintext to envelope_prepared; commit then moves it to envelope_enforced, or rollback
 * returns it to legacy_plaintext. Each step has two forms: one builds the JSON request from a
 * CredentialDeviceAuth, the other sends the byte form of a ready-made request object, and both
 * pass through postEncoded. postEncoded enforces size limits, maps transport failures and status
 * codes to ManagedDeliveryHttpResult, and runs a per-step parser on a 200 body, where any
 * echoed-field mismatch becomes InvalidResponse. The transition id and prepared bundle id and
 * digest returned by prepare are the values commit and rollback must send and see echoed back.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpNetworkException
import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.BackendRouteProvider
import app.stop1984.core.json.StrictJson
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Implements both ManagedDeliveryApi and TargetOnlyManagedDeliveryApi. The route provider is asked
 * for a route on every request, so a change in its answer applies to the next call; by default
 * every request goes Direct.
 */
class HttpManagedDeliveryApi(
    activationApiBaseUrl: String = "https://backend.example/api/app/activation",
    private val httpTransport: AccountHttpTransport,
    private val tunnelRouteProvider: BackendRouteProvider = BackendRouteProvider { BackendRoute.Direct }
) : ManagedDeliveryApi, TargetOnlyManagedDeliveryApi {
    // Trailing slashes are trimmed before the suffix is added, so a base given as .../activation/
    // still yields .../activation/managed-delivery with no double slash; each operation name is
    // later appended after one more slash.
    private val baseUrl = activationApiBaseUrl.trimEnd('/') + "/managed-delivery"

    // Builds the prepare request from the caller's device auth; the returned transition id and
    // prepared bundle id and digest are what commit or rollback later need.
    override suspend fun prepare(auth: CredentialDeviceAuth, idempotencyKey: String): ManagedDeliveryHttpResult<ManagedDeliveryPrepared> {
        requireRequestId(idempotencyKey)
        val body = buildJsonObject {
            // schema_version is sent as the number 1, and the session version and token travel in
            // the JSON body rather than in a header.
            put("schema_version", 1); put("message_type", "managed_delivery_prepare_request"); put("idempotency_key", idempotencyKey)
            put("device_id", auth.deviceId); put("device_session_version", auth.credentials.version); put("device_session_token", auth.credentials.token)
            // The requested move is fixed: this call only ever asks to go from legacy_plaintext to
            // envelope_prepared.
            put("current_mode", "legacy_plaintext"); put("target_mode", "envelope_prepared")
        }
        // Everything in this lambda runs inside postEncoded's runCatching, so a failed require or
        // a failed pattern or timestamp check turns the whole call into InvalidResponse instead of
        // throwing to the caller.
        return post("prepare", body) { response ->
            val payload = parseReceipt(response, "stop1984.managed-delivery-prepare-receipt")
            payload.requireExactKeys(
                "schema",
                "schema_version",
                "idempotency_key",
                "transition_id",
                "device_id",
                "previous_mode",
                "prepared_mode",
                "prepared_bundle_id",
                "prepared_bundle_digest",
                "prepared_at",
                "expires_at",
            )
            // The receipt must echo this call's idempotency key and device id, so a receipt that
            // names a different request or device is rejected.
            require(payload.strictString("idempotency_key") == idempotencyKey)
            require(payload.strictString("device_id") == auth.deviceId)
            require(payload.strictString("previous_mode") == "legacy_plaintext")
            require(payload.strictString("prepared_mode") == "envelope_prepared")
            // Both timestamps are checked for form only; their values are not kept in the result.
            payload.strictTimestamp("prepared_at")
            payload.strictTimestamp("expires_at")
            // The full response object is kept as the receipt alongside the fields extracted from
            // it.
            ManagedDeliveryPrepared(
                transitionId = payload.strictPattern("transition_id", TRANSITION_ID),
                preparedBundleId = payload.strictPattern("prepared_bundle_id", BUNDLE_ID),
                preparedBundleDigest = payload.strictPattern("prepared_bundle_digest", BASE64URL_256),
                receipt = response,
            )
        }
    }

    // Sends the request's bytes as given instead of building JSON here; the receipt checks match
    // prepare's but compare against the request's own idempotency key and device id.
    override suspend fun prepareExact(request: TargetOnlyManagedPrepareRequest): ManagedDeliveryHttpResult<TargetOnlyManagedDeliveryPrepared> {
        val exactBytes = request.exactBytes()
        try {
            // The bytes are decoded as UTF-8 into the body string, and postEncoded then measures
            // that string's UTF-8 size against the request limit.
            return postEncoded("prepare", exactBytes.decodeToString()) { response ->
                val payload = parseReceipt(response, "stop1984.managed-delivery-prepare-receipt")
                payload.requireExactKeys(
                    "schema",
                    "schema_version",
                    "idempotency_key",
                    "transition_id",
                    "device_id",
                    "previous_mode",
                    "prepared_mode",
                    "prepared_bundle_id",
                    "prepared_bundle_digest",
                    "prepared_at",
                    "expires_at",
                )
                require(payload.strictString("idempotency_key") == request.idempotencyKey)
                require(payload.strictString("device_id") == request.deviceId)
                require(payload.strictString("previous_mode") == "legacy_plaintext")
                require(payload.strictString("prepared_mode") == "envelope_prepared")
                // Unlike prepare, the expiry is kept: Instant.parse turns expires_at into the
                // result's expiresAt, and a value it cannot parse also ends as InvalidResponse.
                payload.strictTimestamp("prepared_at")
                TargetOnlyManagedDeliveryPrepared(
                    transitionId = payload.strictPattern("transition_id", TRANSITION_ID),
                    preparedBundleId = payload.strictPattern("prepared_bundle_id", BUNDLE_ID),
                    preparedBundleDigest = payload.strictPattern("prepared_bundle_digest", BASE64URL_256),
                    expiresAt = Instant.parse(payload.strictTimestamp("expires_at")),
                    receipt = response,
                )
            }
        } finally {
            // Runs after postEncoded returns or throws, overwriting the array from exactBytes()
            // with zeros so the request bytes do not remain in it.
            exactBytes.fill(0)
        }
    }

    // Asks to move an envelope_prepared transition to envelope_enforced, using the transition id
    // and bundle id and digest that prepare returned.
    override suspend fun commit(auth: CredentialDeviceAuth, idempotencyKey: String, transitionId: String, preparedBundleId: String, preparedBundleDigest: String): ManagedDeliveryHttpResult<ManagedDeliveryCommitted> {
        requireTransition(idempotencyKey, transitionId, preparedBundleId, preparedBundleDigest)
        val body = buildJsonObject {
            put("schema_version", 1); put("message_type", "managed_delivery_commit_request"); put("idempotency_key", idempotencyKey)
            put("device_id", auth.deviceId); put("device_session_version", auth.credentials.version); put("device_session_token", auth.credentials.token)
            put("transition_id", transitionId); put("current_mode", "envelope_prepared"); put("target_mode", "envelope_enforced")
            put("prepared_bundle_id", preparedBundleId); put("prepared_bundle_digest", preparedBundleDigest)
        }
        // The receipt must echo every identifier sent (key, device, transition, prepared bundle id
        // and digest) and show the move from envelope_prepared to envelope_enforced; only the
        // committed bundle id and digest are new values taken from it.
        return post("commit", body) { response ->
            val payload = parseReceipt(response, "stop1984.managed-delivery-commit-receipt")
            payload.requireExactKeys(
                "schema",
                "schema_version",
                "idempotency_key",
                "transition_id",
                "device_id",
                "previous_mode",
                "committed_mode",
                "prepared_bundle_id",
                "prepared_bundle_digest",
                "committed_bundle_id",
                "committed_bundle_digest",
                "committed_at",
            )
            require(payload.strictString("idempotency_key") == idempotencyKey)
            require(payload.strictString("device_id") == auth.deviceId)
            require(payload.strictString("transition_id") == transitionId)
            require(payload.strictString("previous_mode") == "envelope_prepared")
            require(payload.strictString("committed_mode") == "envelope_enforced")
            require(payload.strictString("prepared_bundle_id") == preparedBundleId)
            require(payload.strictString("prepared_bundle_digest") == preparedBundleDigest)
            payload.strictTimestamp("committed_at")
            // The transition and prepared fields are filled from the caller's arguments, which the
            // checks above have shown to equal the receipt's values.
            ManagedDeliveryCommitted(
                transitionId = transitionId,
                preparedBundleId = preparedBundleId,
                preparedBundleDigest = preparedBundleDigest,
                committedBundleId = payload.strictPattern("committed_bundle_id", BUNDLE_ID),
                committedBundleDigest = payload.strictPattern("committed_bundle_digest", BASE64URL_256),
                receipt = response,
            )
        }
    }

    // Applies the same receipt checks as commit, but against the fields of the request object
    // whose bytes are sent.
    override suspend fun commitExact(request: TargetOnlyManagedCommitRequest): ManagedDeliveryHttpResult<ManagedDeliveryCommitted> {
        val exactBytes = request.exactBytes()
        try {
            return postEncoded("commit", exactBytes.decodeToString()) { response ->
                val payload = parseReceipt(response, "stop1984.managed-delivery-commit-receipt")
                payload.requireExactKeys(
                    "schema",
                    "schema_version",
                    "idempotency_key",
                    "transition_id",
                    "device_id",
                    "previous_mode",
                    "committed_mode",
                    "prepared_bundle_id",
                    "prepared_bundle_digest",
                    "committed_bundle_id",
                    "committed_bundle_digest",
                    "committed_at",
                )
                require(payload.strictString("idempotency_key") == request.idempotencyKey)
                require(payload.strictString("device_id") == request.deviceId)
                require(payload.strictString("transition_id") == request.transitionId)
                require(payload.strictString("previous_mode") == "envelope_prepared")
                require(payload.strictString("committed_mode") == "envelope_enforced")
                require(payload.strictString("prepared_bundle_id") == request.preparedBundleId)
                require(payload.strictString("prepared_bundle_digest") == request.preparedBundleDigest)
                payload.strictTimestamp("committed_at")
                ManagedDeliveryCommitted(
                    transitionId = request.transitionId,
                    preparedBundleId = request.preparedBundleId,
                    preparedBundleDigest = request.preparedBundleDigest,
                    committedBundleId = payload.strictPattern("committed_bundle_id", BUNDLE_ID),
                    committedBundleDigest = payload.strictPattern("committed_bundle_digest", BASE64URL_256),
                    receipt = response,
                )
            }
        } finally {
            // Zeroes the request bytes whether the call succeeded, returned a failure result or
            // threw.
            exactBytes.fill(0)
        }
    }

    // Asks to abandon a prepared transition; the body comes from rollbackBody and the receipt is
    // checked by parseRollbackReceipt, which rollbackExact shares.
    override suspend fun rollback(
        auth: CredentialDeviceAuth,
        idempotencyKey: String,
        transitionId: String,
        preparedBundleId: String,
        preparedBundleDigest: String,
        reason: String
    ): ManagedDeliveryHttpResult<ManagedDeliveryRolledBack> {
        val body = rollbackBody(
            auth = auth,
            idempotencyKey = idempotencyKey,
            transitionId = transitionId,
            preparedBundleId = preparedBundleId,
            preparedBundleDigest = preparedBundleDigest,
            reason = reason
        )
        return post("rollback", body) { response ->
            parseRollbackReceipt(response, idempotencyKey, auth.deviceId, transitionId, preparedBundleId, preparedBundleDigest)
        }
    }

    // Sends the request's bytes unchanged, checks the rollback receipt against the request's own
    // fields, then zeroes the bytes.
    override suspend fun rollbackExact(request: TargetOnlyManagedRollbackRequest): ManagedDeliveryHttpResult<ManagedDeliveryRolledBack> {
        val exactBytes = request.exactBytes()
        try {
            return postEncoded("rollback", exactBytes.decodeToString()) { response ->
                parseRollbackReceipt(
                    response = response,
                    idempotencyKey = request.idempotencyKey,
                    deviceId = request.deviceId,
                    transitionId = request.transitionId,
                    preparedBundleId = request.preparedBundleId,
                    preparedBundleDigest = request.preparedBundleDigest
                )
            }
        } finally {
            exactBytes.fill(0)
        }
    }

    // Checks a rollback receipt and returns the abandoned bundle; any failed check throws, which
    // postEncoded turns into InvalidResponse.
    private fun parseRollbackReceipt(
        response: JsonObject,
        idempotencyKey: String,
        deviceId: String,
        transitionId: String,
        preparedBundleId: String,
        preparedBundleDigest: String
    ): ManagedDeliveryRolledBack {
        val payload = parseReceipt(response, "stop1984.managed-delivery-rollback-receipt")
        // A rollback receipt carries binding, lineage and installation ids that prepare and commit
        // receipts do not, and it names the bundle as abandoned rather than prepared.
        payload.requireExactKeys("schema", "schema_version", "idempotency_key", "transition_id", "account_device_binding_id", "installation_lineage_id", "device_id", "installation_id", "previous_mode", "committed_mode", "abandoned_bundle_id", "abandoned_bundle_digest", "committed_at")
        require(payload.strictString("idempotency_key") == idempotencyKey)
        require(payload.strictString("device_id") == deviceId)
        require(payload.strictString("transition_id") == transitionId)
        require(payload.strictString("previous_mode") == "envelope_prepared")
        // After a rollback the mode recorded as committed is legacy_plaintext, the same mode
        // prepare started from.
        require(payload.strictString("committed_mode") == "legacy_plaintext")
        // These three ids are only checked for form; none of them is returned.
        payload.strictPattern("account_device_binding_id", ACCOUNT_DEVICE_BINDING_ID)
        payload.strictPattern("installation_lineage_id", INSTALLATION_LINEAGE_ID)
        payload.strictPattern("installation_id", INSTALLATION_ID)
        payload.strictTimestamp("committed_at")
        val abandonedBundleId = payload.strictPattern("abandoned_bundle_id", BUNDLE_ID)
        val abandonedBundleDigest = payload.strictPattern("abandoned_bundle_digest", BASE64URL_256)
        // The abandoned bundle must be the very one the caller prepared, matching on both id and
        // digest.
        require(abandonedBundleId == preparedBundleId && abandonedBundleDigest == preparedBundleDigest)
        return ManagedDeliveryRolledBack(
            transitionId = transitionId,
            abandonedBundleId = abandonedBundleId,
            abandonedBundleDigest = abandonedBundleDigest,
            receipt = response
        )
    }

    // Serializes the built JSON to its compact string form and hands it to postEncoded.
    private suspend fun <T> post(operation: String, body: JsonObject, parse: (JsonObject) -> T): ManagedDeliveryHttpResult<T> =
        postEncoded(operation, body.toString(), parse)

    // Sends one POST to baseUrl/operation and maps the outcome. An empty or oversized body in
    // either direction gives InvalidResponse. A network exception or a 5xx status gives
    // Unreachable. A 200 gives Success from parse, and any other status goes to parseError.
    internal suspend fun <T> postEncoded(
        operation: String,
        encoded: String,
        parse: (JsonObject) -> T
    ): ManagedDeliveryHttpResult<T> {
        // Size is measured in UTF-8 bytes, not characters; an empty body or one above 65,536 bytes
        // is refused before any network call.
        if (encoded.encodeToByteArray().size !in 1..MAX_REQUEST_BYTES) return ManagedDeliveryHttpResult.InvalidResponse
        // Connect and read timeouts are 6 and 10 seconds, and the transport is also given both
        // byte limits.
        val response = try {
            httpTransport.execute(
                AccountHttpRequest(
                    method = "POST",
                    url = "$baseUrl/$operation",
                    body = encoded,
                    headers = mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                    connectTimeoutMillis = 6_000,
                    readTimeoutMillis = 10_000,
                    route = tunnelRouteProvider.currentRoute(),
                    maxRequestBytes = MAX_REQUEST_BYTES,
                    maxResponseBytes = MAX_RESPONSE_BYTES
                )
            )
        } catch (_: AccountHttpNetworkException) { return ManagedDeliveryHttpResult.Unreachable }
        // The response size is checked before the status, so even a 500 with an empty body yields
        // InvalidResponse, not Unreachable; a body over 131,072 UTF-8 bytes is rejected the same
        // way.
        if (response.body.encodeToByteArray().size !in 1..MAX_RESPONSE_BYTES) return ManagedDeliveryHttpResult.InvalidResponse
        if (response.statusCode in 500..599) return ManagedDeliveryHttpResult.Unreachable
        // Only exactly 200 counts as success; other 2xx codes, such as 201, fall through to
        // parseError.
        if (response.statusCode == 200) {
            return runCatching {
                // Duplicate field names are rejected before parsing, and a top-level value that is
                // not an object, such as an array, raises an error; both become InvalidResponse,
                // like any throw from parse.
                StrictJson.requireUniqueFields(response.body)
                val root = Json.parseToJsonElement(response.body) as? JsonObject
                    ?: error("managed delivery receipt must be an object")
                ManagedDeliveryHttpResult.Success(parse(root))
            }.getOrElse { ManagedDeliveryHttpResult.InvalidResponse }
        }
        return parseError(response)
    }

    // The response limit is twice the request limit: 64 KiB (65,536 bytes) for requests and 128
    // KiB (131,072 bytes) for responses.
    private companion object {
        const val MAX_REQUEST_BYTES = 64 * 1024
        const val MAX_RESPONSE_BYTES = 128 * 1024
    }
}
