/*
 * Wraps another DesktopVpnServiceV3Client so that credential commands run only while the supplied
 * account id stays positive and unchanged. Most requests are first preceded by a
 * credential_key_status call for the account's SHA-256 hash. The account is re-read after each
 * delegate call, and a mismatch yields a locally built error response in place of the service's
 * reply. Rejected payloads surface as a failed Result, while account problems come back as encoded
 * error JSON with ok set to false.
 */
package app.stop1984.desktop

import app.stop1984.core.ipc.IpcV3Request
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.VpnServiceIpcV3
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AccountScopedDesktopVpnServiceV3Client(
    private val delegate: DesktopVpnServiceV3Client,
    private val accountId: () -> Long?,
) : DesktopVpnServiceV3Client {
    override fun send(request: IpcV3Request): Result<String> {
        return runCatching {
            // These two commands return the delegate's result straight out of send, with no
            // account check at all.
            if (
                request.command == "managed_target_execution_capabilities" ||
                request.command == "credential_installation_reset"
            ) return delegate.send(request)
            // Null, zero or negative ids count as unavailable; this value is the baseline that
            // every later re-read is compared against.
            val expectedAccountId = accountId()
                ?.takeIf { it > 0L }
                ?: return@runCatching failure(
                    request,
                    "CREDENTIAL_ACCOUNT_CONTEXT_UNAVAILABLE",
                )
            if (request.command == "rollout_admission_challenge" ||
                request.command == "rollout_admission_verify"
            ) {
                // A hash that doesn't match the current account throws here, so send returns a
                // failed Result rather than an error response.
                require(
                    request.payload["expected_account_id_hash"] ==
                        JsonPrimitive(windowsAccountIdHash(expectedAccountId)),
                )
                // The challenge carries the kind at the top level, while verify carries it deep
                // inside the signed transcript. Any missing or non-object level yields null, which
                // skips the enrollment branch.
                val admissionRequestKind = if (request.command == "rollout_admission_challenge") {
                    request.payload["requested_kind"]
                } else {
                    (((((request.payload["response"] as? JsonObject)
                        ?.get("signed_result") as? JsonObject)
                        ?.get("signed_transcript") as? JsonObject)
                        ?.get("payload") as? JsonObject)
                        ?.get("request_authority") as? JsonObject)
                        ?.get("requested_kind")
                }
                // Enrollment admission is forwarded without a key status check and only the
                // account is re-checked afterwards. A service error is re-emitted with the same
                // code, retryable flag and recovery, but with this wrapper's message.
                if (admissionRequestKind == JsonPrimitive("enrollment")) {
                    val encoded = delegate.send(request).getOrThrow()
                    val currentAccountId = accountId() ?: return@runCatching failure(
                        request,
                        "CREDENTIAL_ACCOUNT_CONTEXT_CHANGED",
                    )
                    if (currentAccountId != expectedAccountId) {
                        return@runCatching failure(request, "CREDENTIAL_ACCOUNT_CONTEXT_CHANGED")
                    }
                    val response = VpnServiceIpcV3.decodeResponse(encoded, request.requestId)
                    return@runCatching if (response.ok) encoded else {
                        val error = requireNotNull(response.error)
                        failure(request, error.code, error.retryable, error.recovery.name)
                    }
                }
            }
            // An empty payload asks for the key inventory; any other payload must be exactly
            // reset_readiness=true, which asks for reset readiness instead.
            val resetReadiness = request.command == "credential_key_status" &&
                request.payload.isNotEmpty()
            if (resetReadiness) {
                require(request.payload == buildJsonObject { put("reset_readiness", true) })
            }
            // The account's credential key status is checked with the service before the request is forwarded.
            val statusRequest = VpnServiceIpcV3.credentialKeyStatusRequest(
                requestId = if (request.command == "credential_key_status") {
                    request.requestId
                } else {
                    UUID.randomUUID().toString()
                },
                expectedAccountIdHash = windowsAccountIdHash(expectedAccountId),
            ).let {
                if (resetReadiness) {
                    it.copy(payload = JsonObject(it.payload + ("reset_readiness" to JsonPrimitive(true))))
                } else {
                    it
                }
            }
            val statusEncoded = delegate.send(statusRequest).getOrThrow()
            val status = VpnServiceIpcV3.decodeResponse(statusEncoded, statusRequest.requestId)
            // Re-read after the status call, because the account may have changed while it ran.
            accountId()?.takeIf { it == expectedAccountId }
                ?: return@runCatching failure(
                    request,
                    "CREDENTIAL_ACCOUNT_CONTEXT_CHANGED",
                )
            if (!status.ok) {
                val error = requireNotNull(status.error)
                return@runCatching failure(
                    request,
                    error.code,
                    error.retryable,
                    error.recovery.name,
                )
            }
            // The response data must match the kind that was asked for, or send returns a failed
            // Result.
            require(
                if (resetReadiness) {
                    status.data is IpcV3ResponseData.CredentialResetReadiness
                } else {
                    status.data is IpcV3ResponseData.CredentialKeyInventory
                },
            )
            if (request.command == "credential_key_status") return@runCatching statusEncoded
            val response = delegate.send(request).getOrThrow()
            // The delegate has already handled the request; if the account changed meanwhile, its
            // reply is replaced by an error.
            if (accountId() == expectedAccountId) response else failure(
                request,
                "CREDENTIAL_ACCOUNT_CONTEXT_CHANGED",
            )
        }
    }

    /**
     * Account-scope errors are never retryable and always suggest CONTACT_SUPPORT.
     */
    private fun failure(request: IpcV3Request, code: String): String =
        failure(
            request,
            code,
            retryable = false,
            recovery = "CONTACT_SUPPORT",
        )

    private fun failure(
        request: IpcV3Request,
        code: String,
        retryable: Boolean,
        recovery: String,
    ): String =
        buildJsonObject {
            put("schema_version", 3)
            put("message_type", "response")
            put("request_id", request.requestId)
            put("ok", false)
            put(
                "error",
                buildJsonObject {
                    put("code", code)
                    put("message", "Managed credential account scope could not be verified")
                    put("retryable", retryable)
                    put("recovery", recovery)
                    // The 16 bytes of a fresh random UUID, base64url-encoded without padding, give
                    // 22 characters after cor_.
                    val correlation = UUID.randomUUID()
                    put(
                        "correlation_id",
                        "cor_" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                            ByteBuffer.allocate(16)
                                .putLong(correlation.mostSignificantBits)
                                .putLong(correlation.leastSignificantBits)
                                .array(),
                        ),
                    )
                },
            )
        }.toString()
}

/**
 * Hashes a fixed versioned prefix plus the decimal id, and the 32-byte digest encodes to 43
 * base64url characters. Ids below 1 throw.
 */
fun windowsAccountIdHash(accountId: Long): String {
    require(accountId > 0L)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(
            "stop1984:account-id:v1:$accountId".toByteArray(Charsets.UTF_8),
        ),
    )
}
