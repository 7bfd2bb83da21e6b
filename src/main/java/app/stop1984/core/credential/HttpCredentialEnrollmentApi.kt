/*
 * Sends credential enrollment and installation-reset requests as JSON POSTs to activation
 * endpoints and turns each reply into a CredentialHttpResult. The typed methods check their
 * arguments, build a JSON body and call post, which serializes the body and hands it to postRaw.
 * exchange instead takes a body string the caller already built, checks it against the schema for
 * the chosen operation, and sends that exact string unchanged. postRaw is the one place that
 * builds the HTTP request and enforces size limits, so every call shares the same error mapping:
 * network failure becomes Unreachable, non-200 statuses become InvalidResponse or parseError, and
 * a parser exception becomes InvalidResponse.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpNetworkException
import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.BackendRouteProvider

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val MAX_PHASE9_HTTP_REQUEST_BYTES = 64 * 1024
private const val MAX_PHASE9_HTTP_RESPONSE_BYTES = 1024 * 1024

/**
 * Serves both CredentialEnrollmentApi and InstallationResetHttp over one transport. The route
 * provider defaults to BackendRoute.Direct and is asked again for every request, so a route change
 * takes effect on the next call.
 */
class HttpCredentialEnrollmentApi(
    activationApiBaseUrl: String = "https://app.example/api/core/activation",
    private val httpTransport: AccountHttpTransport,
    private val tunnelRouteProvider: BackendRouteProvider = BackendRouteProvider { BackendRoute.Direct },
) : CredentialEnrollmentApi, InstallationResetHttp {
    // Trailing slashes are removed so that postRaw's "$baseUrl/$relativePath" has a single
    // separator: a base of ".../activation/" and the path "owner-approvals/status" give
    // ".../activation/owner-approvals/status".
    private val baseUrl = activationApiBaseUrl.trimEnd('/')

    override suspend fun exchange(
        operation: ResetHttpOperation,
        exactBody: String,
    ): CredentialHttpResult<ResetHttpResponse> = runCatching {
        // The body is sent verbatim, so it has to be canonical and match the operation's schema.
        val request = parseObject(exactBody)
        // Validation below reads the parsed object, but the original string is what gets sent.
        // This equality ties the two together, so a body differing only in key order or whitespace
        // is rejected.
        require(canonicalPhase9Json(request) == exactBody)
        // Each operation accepts only its own message type, so a body built for one endpoint
        // cannot be posted to another.
        val messageType = when (operation) {
            ResetHttpOperation.PREPARE -> "owner_approval_prepare_request"
            ResetHttpOperation.STATUS -> "owner_approval_status_request"
            ResetHttpOperation.FINALIZE -> "credential_key_finalize_delete_request"
        }
        // A missing message_type reads as null and fails this comparison.
        require(request["message_type"] == JsonPrimitive(messageType))
        require(request.strictInt("schema_version") == 1)
        val auth = request.strictObject("auth")
        // The auth object is checked the same way for all three operations before the
        // operation-specific checks run.
        auth.requireExactKeys("device_id", "device_session_version", "device_session_token")
        requireDeviceId(auth.strictString("device_id"))
        require(auth.strictInt("device_session_version") == 1)
        require(auth.strictString("device_session_token").matches(BASE64URL))
        when (operation) {
            ResetHttpOperation.PREPARE -> {
                request.requireExactKeys("schema_version", "message_type", "auth", "idempotency_key", "subject")
                requireRequestId(request.strictString("idempotency_key"))
                val subject = request.strictObject("subject")
                subject.requireExactKeys(
                    "schema", "schema_version", "purpose", "account_device_binding_id",
                    "device_id", "installation_id", "key_id", "reason_digest",
                )
                require(subject.strictString("schema") == "stop1984.owner-approval-subject" &&
                    subject.strictInt("schema_version") == 1)
                require(subject.strictString("purpose") == "credential_installation_reset")
                // The subject must name the same device as the auth block. Both are compared as
                // raw JSON elements.
                require(subject["device_id"] == auth["device_id"])
                subject.strictPattern("account_device_binding_id", Regex("adb_[A-Za-z0-9_-]{22}"))
                subject.strictPattern("installation_id", INSTALLATION_ID)
                subject.strictPattern("key_id", KEY_ID)
                subject.strictPattern("reason_digest", BASE64URL_256)
            }
            ResetHttpOperation.STATUS -> {
                request.requireExactKeys("schema_version", "message_type", "auth", "approval_id", "subject_digest")
                request.strictPattern("approval_id", APPROVAL_ID)
                request.strictPattern("subject_digest", BASE64URL_256)
            }
            ResetHttpOperation.FINALIZE -> {
                request.requireExactKeys(
                    "schema_version", "message_type", "auth", "installation_id", "key_id",
                    "delete_scope", "idempotency_key", "owner_approval",
                )
                require(request.strictString("delete_scope") == "installation_reset")
                request.strictPattern("installation_id", INSTALLATION_ID)
                request.strictPattern("key_id", KEY_ID)
                requireRequestId(request.strictString("idempotency_key"))
                // The approval is only checked for shape here, with no check of its contents.
                requireSignedObjectShape(request.strictObject("owner_approval"))
            }
        }
        // Any failed require or parse above leaves runCatching as a failure, which fold maps to
        // InvalidResponse without making any network call.
        request
    }.fold(
        onSuccess = { _ ->
            val path = when (operation) {
                ResetHttpOperation.PREPARE -> "owner-approvals/prepare"
                ResetHttpOperation.STATUS -> "owner-approvals/status"
                ResetHttpOperation.FINALIZE -> "credential-keys/finalize-delete"
            }
            postRaw(path, exactBody) { response ->
                when (operation) {
                    ResetHttpOperation.PREPARE -> ResetHttpResponse.Prepared(parsePrepareResponse(response))
                    ResetHttpOperation.STATUS -> ResetHttpResponse.Status(parseStatusResponse(response))
                    // A finalize reply has no dedicated parser. The body must parse as an object
                    // that passes the signed-object shape check, or postRaw returns
                    // InvalidResponse.
                    ResetHttpOperation.FINALIZE -> {
                        val receipt = parseObject(response.body)
                        requireSignedObjectShape(receipt)
                        ResetHttpResponse.Receipt(receipt)
                    }
                }
            }
        },
        onFailure = { CredentialHttpResult.InvalidResponse },
    )

    override suspend fun prepareApproval(
        auth: CredentialDeviceAuth,
        idempotencyKey: String,
        subject: EnrollmentSubject,
    ): CredentialHttpResult<OwnerApprovalPrepare> {
        // Unlike exchange, argument checks in the typed methods run outside any runCatching, so a
        // failing check ends the call before a request is built.
        requireRequestId(idempotencyKey)
        val body = buildJsonObject {
            put("schema_version", 1)
            put("message_type", "owner_approval_prepare_request")
            put("auth", auth.json())
            put("idempotency_key", idempotencyKey)
            put("subject", subject.json())
        }
        return post("owner-approvals/prepare", body) { parsePrepareResponse(it) }
    }

    override suspend fun approvalStatus(
        auth: CredentialDeviceAuth,
        approvalId: String,
        subjectDigest: String,
    ): CredentialHttpResult<OwnerApprovalStatus> {
        requirePattern(approvalId, APPROVAL_ID)
        requirePattern(subjectDigest, BASE64URL_256)
        val body = buildJsonObject {
            put("schema_version", 1)
            put("message_type", "owner_approval_status_request")
            put("auth", auth.json())
            put("approval_id", approvalId)
            put("subject_digest", subjectDigest)
        }
        return post("owner-approvals/status", body) { parseStatusResponse(it) }
    }

    // Always registers with a null reset receipt, so installation_origin is "fresh" and no receipt
    // field is sent.
    override suspend fun register(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        publicKey: String,
        publicKeySha256: String,
        ownerApproval: JsonObject,
        enrollmentCapability: JsonObject,
    ): CredentialHttpResult<CredentialRegisterResponse> =
        registerWithOrigin(
            auth, installationId, pendingKeyHandle, publicKey, publicKeySha256,
            ownerApproval, enrollmentCapability, null,
        )

    override suspend fun registerWithOrigin(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        publicKey: String,
        publicKeySha256: String,
        ownerApproval: JsonObject,
        enrollmentCapability: JsonObject,
        resetReceipt: JsonObject?,
    ): CredentialHttpResult<CredentialRegisterResponse> {
        requirePattern(installationId, INSTALLATION_ID)
        requirePattern(pendingKeyHandle, PENDING_KEY_HANDLE)
        // require throws IllegalArgumentException to the caller here. The key must be 400 to 1024
        // base64url characters, so a 300-character key is rejected before any request.
        require(publicKey.length in 400..1024 && publicKey.matches(BASE64URL))
        requirePattern(publicKeySha256, BASE64URL_256)
        val body = buildJsonObject {
            put("schema_version", 1)
            put("message_type", "credential_key_register_request")
            put("auth", auth.json())
            put("installation_id", installationId)
            // The origin follows from whether a receipt was given: a non-null receipt gives
            // "reset" and is included under installation_reset_receipt, and null gives "fresh"
            // with that field left out.
            put("installation_origin", if (resetReceipt == null) "fresh" else "reset")
            resetReceipt?.let { put("installation_reset_receipt", it) }
            put("pending_key_handle", pendingKeyHandle)
            put("platform", "windows")
            put("owner_approval", ownerApproval)
            put("enrollment_capability", enrollmentCapability)
            put("key", buildJsonObject {
                put("algorithm", "rsa-oaep-3072-sha256-mgf1-sha256+a256gcm")
                put("public_key_format", "SPKI-DER")
                put("public_key", publicKey)
                put("public_key_sha256", publicKeySha256)
            })
        }
        return post("credential-keys/register", body) { parseRegisterResponse(it) }
    }

    override suspend fun challenge(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        keyId: String,
    ): CredentialHttpResult<CredentialChallengeResponse> {
        requirePattern(installationId, INSTALLATION_ID)
        requirePattern(pendingKeyHandle, PENDING_KEY_HANDLE)
        requirePattern(keyId, KEY_ID)
        val body = buildJsonObject {
            put("schema_version", 1)
            put("message_type", "credential_key_challenge_request")
            put("auth", auth.json())
            put("installation_id", installationId)
            put("pending_key_handle", pendingKeyHandle)
            put("key_id", keyId)
        }
        return post("credential-keys/challenge", body) { parseChallengeResponse(it) }
    }

    override suspend fun submitProof(
        auth: CredentialDeviceAuth,
        pendingKeyHandle: String,
        challengeId: String,
        keyId: String,
        proof: String,
    ): CredentialHttpResult<JsonObject> {
        requirePattern(pendingKeyHandle, PENDING_KEY_HANDLE)
        requirePattern(challengeId, CHALLENGE_ID)
        requirePattern(keyId, KEY_ID)
        requirePattern(proof, BASE64URL_256)
        val body = buildJsonObject {
            put("schema_version", 1)
            put("message_type", "credential_key_proof_request")
            put("auth", auth.json())
            put("purpose", "register")
            put("pending_key_handle", pendingKeyHandle)
            put("challenge_id", challengeId)
            put("key_id", keyId)
            put("proof", proof)
        }
        // The proof reply is returned as a raw object once it passes the signed-object shape
        // check. A failed check throws, and postRaw reports InvalidResponse.
        return post("credential-keys/proof", body) { parseObject(it.body).also(::requireSignedObjectShape) }
    }

    // Uses the JsonObject's compact string form as the body, so every typed method shares
    // postRaw's limits and error mapping.
    private suspend fun <T> post(
        relativePath: String,
        body: JsonObject,
        parse: (AccountHttpResponse) -> T,
    ): CredentialHttpResult<T> = postRaw(relativePath, body.toString(), parse)

    @Suppress("ReturnCount")
    private suspend fun <T> postRaw(
        relativePath: String,
        body: String,
        parse: (AccountHttpResponse) -> T,
    ): CredentialHttpResult<T> {
        // The two byte-limit arguments match the limits postRaw checks itself just below.
        val request = AccountHttpRequest(
            "POST",
            "$baseUrl/$relativePath",
            body,
            mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
            6_000,
            8_000,
            tunnelRouteProvider.currentRoute(),
            MAX_PHASE9_HTTP_REQUEST_BYTES,
            MAX_PHASE9_HTTP_RESPONSE_BYTES,
        )
        // The limit counts UTF-8 bytes, not characters. A 70,000-byte body returns InvalidResponse
        // and the transport is never called.
        val sentBytes = request.body.orEmpty().encodeToByteArray().size
        if (sentBytes > MAX_PHASE9_HTTP_REQUEST_BYTES) return CredentialHttpResult.InvalidResponse
        // Only AccountHttpNetworkException is turned into Unreachable; other exceptions from
        // execute are not caught here.
        val response = try {
            httpTransport.execute(request)
        } catch (e: AccountHttpNetworkException) {
            return CredentialHttpResult.Unreachable
        }
        val responseBytes = response.body.encodeToByteArray().size
        // An empty body (0 bytes) fails this check just as an oversized one does, whatever the
        // status code.
        if (responseBytes !in 1..MAX_PHASE9_HTTP_RESPONSE_BYTES) return CredentialHttpResult.InvalidResponse
        // Only 200 counts as success; any other 2xx status is treated as a malformed reply.
        if (response.statusCode != 200) {
            // For example, 204 gives InvalidResponse, while 404 or 500 hand the body to
            // parseError.
            return if (response.statusCode in 200..299) CredentialHttpResult.InvalidResponse
                else parseError(response.body)
        }
        // Any exception from the caller's parser, including failed shape checks, becomes
        // InvalidResponse rather than propagating.
        return try {
            CredentialHttpResult.Success(parse(response))
        } catch (e: Throwable) {
            CredentialHttpResult.InvalidResponse
        }
    }
}
