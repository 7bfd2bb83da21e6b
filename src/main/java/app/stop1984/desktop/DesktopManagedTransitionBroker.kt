/*
 * Sends versioned IPC requests to a local VPN service through a pipe client and turns each reply
 * into a CredentialBrokerResult. Every public method builds a request whose id comes from a shared
 * counter (the diagnostics call uses a random one instead) and, where a binding is given, a scope
 * copied from it. It then hands the request to send, which runs the exchange on the IO dispatcher.
 * A parse lambda decodes the reply against the request id: an error reply becomes Rejected, and a
 * success reply is cast to the expected data kind. Any throw while parsing becomes
 * InvalidResponse, and a failed exchange becomes Unavailable.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.CredentialBrokerResult
import app.stop1984.core.credential.ManagedProfilesBinding
import app.stop1984.core.credential.ManagedTargetBroker
import app.stop1984.core.credential.ManagedTransitionBroker
import app.stop1984.core.credential.TargetOnlyExecutionCapabilities
import app.stop1984.core.credential.TargetOnlyExecutionCapabilitiesProvider
import app.stop1984.core.credential.TargetOnlyProfilesRequestContext
import app.stop1984.core.credential.TargetOnlyRollbackAuthority
import app.stop1984.core.ipc.IpcV3Request
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.ManagedTargetAuthorityResult
import app.stop1984.core.ipc.ManagedTargetScope
import app.stop1984.core.ipc.ServiceState
import app.stop1984.core.ipc.VpnServiceIpcV3

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serves the managed-target, transition and capability interfaces, plus extra status, connect and
 * diagnostics calls. The pipe client can be injected, which lets the Windows pipe client be
 * swapped out.
 */
internal class DesktopManagedTransitionBroker(
    private val pipeClient: DesktopVpnServiceV3Client = WindowsVpnServiceV3PipeClient(),
) : ManagedTargetBroker, ManagedTransitionBroker, TargetOnlyExecutionCapabilitiesProvider {
    /**
     * Shared by every id-numbered request, so ids stay distinct across concurrent coroutines on
     * one instance; incrementAndGet makes the first id end in 1.
     */
    private val requestSequence = AtomicLong()

    /**
     * Returns the managed-target authority status for the binding's scope. Rejected, Unavailable
     * and InvalidResponse pass through unchanged.
     */
    override suspend fun status(binding: ManagedProfilesBinding): CredentialBrokerResult<IpcV3ResponseData.ManagedTargetAuthorityStatus> {
        val request = VpnServiceIpcV3.managedTargetAuthorityStatusRequest(
            requestId = nextRequestId("managed-target-status"),
            scope = scope(binding),
        )
        return send(request) { response, requestId ->
            try {
                // requestId is the id that send took from the request just sent, so the reply is
                // decoded against that request.
                val decoded = VpnServiceIpcV3.decodeResponse(response, requestId)
                if (!decoded.ok) {
                    // A not-ok reply that carries no error makes requireNotNull throw; the catch
                    // below turns this into InvalidResponse.
                    val error = requireNotNull(decoded.error)
                    Result.success(CredentialBrokerResult.Rejected(error.code, error.retryable, error.recovery))
                } else {
                    val data = requireNotNull(decoded.data)
                    // The cast throws ClassCastException if the service answers with a different
                    // data kind, which also ends as InvalidResponse.
                    Result.success(
                        CredentialBrokerResult.Success(
                            data as IpcV3ResponseData.ManagedTargetAuthorityStatus,
                        ),
                    )
                }
            } catch (e: Throwable) {
                // The failure is not rethrown; send maps every failed parse to InvalidResponse.
                Result.failure(e)
            }
        }
    }

    /**
     * The expected source authority digest is sent as the previous source authority digest. The
     * source request id, nonce and authority digest from context travel with the JCS response
     * bundle, so the service can check the bundle against the request that produced it.
     */
    override suspend fun acceptOnline(
        binding: ManagedProfilesBinding,
        operation: String,
        accountSubject: String?,
        expectedSourceAuthorityDigest: String,
        context: TargetOnlyProfilesRequestContext,
        responseJcs: String,
    ): CredentialBrokerResult<ManagedTargetAuthorityResult> {
        val request = VpnServiceIpcV3.managedTargetBundleAcceptOnlineRequest(
            requestId = nextRequestId("managed-target-accept"),
            operation = operation,
            scope = scope(binding),
            accountSubject = accountSubject,
            expectedSourceAuthorityDigest = expectedSourceAuthorityDigest,
            freshnessRequestId = context.requestId,
            freshnessRequestNonce = context.requestNonce,
            freshnessRequestAuthorityDigest = context.requestAuthorityDigest,
            responseJcs = responseJcs,
        )
        // Shares its decoding and unwrapping with the rollback path.
        return acceptTarget(request)
    }

    /**
     * Takes the account subject and profile keyset from the rollback authority and forwards the
     * receipt JSON as given.
     */
    override suspend fun acceptRollback(
        binding: ManagedProfilesBinding,
        authority: TargetOnlyRollbackAuthority,
        expectedSourceAuthorityDigest: String,
        receipt: JsonObject,
    ): CredentialBrokerResult<ManagedTargetAuthorityResult> {
        return acceptTarget(
            VpnServiceIpcV3.managedTargetBundleAcceptRollbackRequest(
                requestId = nextRequestId("managed-target-rollback"),
                scope = scope(binding),
                accountSubject = authority.accountSubject,
                expectedSourceAuthorityDigest = expectedSourceAuthorityDigest,
                profileKeyset = authority.profileKeyset,
                rollbackReceipt = receipt,
            ),
        )
    }

    /**
     * Returns true only when a plain status request succeeds with state IDLE and no active
     * connection id. Any rejection, transport failure or undecodable reply gives false, so callers
     * cannot tell "busy" apart from "unreachable".
     */
    override suspend fun rollbackIdle(): Boolean {
        val request = VpnServiceIpcV3.statusRequest(nextRequestId("rollback-idle"))
        val status = send(request) { response, requestId ->
            try {
                val decoded = VpnServiceIpcV3.decodeResponse(response, requestId)
                if (!decoded.ok) {
                    val error = requireNotNull(decoded.error)
                    Result.success(CredentialBrokerResult.Rejected(error.code, error.retryable, error.recovery))
                } else {
                    val data = requireNotNull(decoded.data)
                    Result.success(CredentialBrokerResult.Success(data as IpcV3ResponseData.Status))
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
        // For example, a success with state IDLE and an active connection id set yields false, and
        // so does Rejected.
        return (status as? CredentialBrokerResult.Success)?.value
            ?.let { it.state == ServiceState.IDLE && it.activeConnectionId == null }
            ?: false
    }

    /**
     * Decodes a bundle-acceptance reply for either the online or the rollback request.
     */
    private suspend fun acceptTarget(
        request: IpcV3Request,
    ): CredentialBrokerResult<ManagedTargetAuthorityResult> {
        val result = send(request) { response, requestId ->
            try {
                val decoded = VpnServiceIpcV3.decodeResponse(response, requestId)
                if (!decoded.ok) {
                    val error = requireNotNull(decoded.error)
                    Result.success(CredentialBrokerResult.Rejected(error.code, error.retryable, error.recovery))
                } else {
                    val data = requireNotNull(decoded.data)
                    Result.success(
                        CredentialBrokerResult.Success(
                            data as IpcV3ResponseData.ManagedTargetBundleAcceptance,
                        ),
                    )
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
        // Only the inner result of a successful acceptance is returned. The other outcomes are
        // rebuilt or passed on so that they carry the new result type.
        return when (result) {
            is CredentialBrokerResult.Success -> CredentialBrokerResult.Success(result.value.result)
            is CredentialBrokerResult.Rejected -> result
            CredentialBrokerResult.Unavailable -> CredentialBrokerResult.Unavailable
            CredentialBrokerResult.InvalidResponse -> CredentialBrokerResult.InvalidResponse
        }
    }

    /**
     * Connects an enforced managed bundle under the given connection id, sending the bundle and
     * local policy JSON unchanged.
     */
    override suspend fun connectManaged(
        connectionId: String,
        bundle: JsonObject,
        localPolicy: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.Status> {
        val request = VpnServiceIpcV3.connectManagedRequest(
            requestId = nextRequestId("connect-managed"),
            connectionId = connectionId,
            bundle = bundle,
            localPolicy = localPolicy,
        )
        return send(request) { response, requestId ->
            try {
                val decoded = VpnServiceIpcV3.decodeResponse(response, requestId)
                if (!decoded.ok) {
                    val error = requireNotNull(decoded.error)
                    Result.success(CredentialBrokerResult.Rejected(error.code, error.retryable, error.recovery))
                } else {
                    val data = requireNotNull(decoded.data)
                    Result.success(CredentialBrokerResult.Success(data as IpcV3ResponseData.Status))
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    /**
     * Finishes a server rollback with the profile keyset and rollback receipt JSON as given.
     */
    override suspend fun finalizeRollback(
        profileKeyset: JsonObject,
        rollbackReceipt: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.ManagedDeliveryOperation> {
        val request = VpnServiceIpcV3.managedDeliveryFinalizeRollbackRequest(
            requestId = nextRequestId("managed-delivery-finalize-rollback"),
            profileKeyset = profileKeyset,
            rollbackReceipt = rollbackReceipt,
        )
        return send(request) { response, requestId ->
            try {
                val decoded = VpnServiceIpcV3.decodeResponse(response, requestId)
                if (!decoded.ok) {
                    val error = requireNotNull(decoded.error)
                    Result.success(CredentialBrokerResult.Rejected(error.code, error.retryable, error.recovery))
                } else {
                    val data = requireNotNull(decoded.data)
                    Result.success(CredentialBrokerResult.Success(data as IpcV3ResponseData.ManagedDeliveryOperation))
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    /**
     * Asks the service to connect the named profile under the binding's scope, sending the local
     * policy JSON unchanged.
     */
    override suspend fun connect(
        binding: ManagedProfilesBinding,
        expectedSourceAuthorityDigest: String,
        profileId: String,
        localPolicy: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.ManagedTargetConnection> {
        val request = VpnServiceIpcV3.connectManagedTargetRequest(
            requestId = nextRequestId("managed-target-connect"),
            scope = scope(binding),
            expectedSourceAuthorityDigest = expectedSourceAuthorityDigest,
            profileId = profileId,
            localPolicy = localPolicy,
        )
        // Unlike the accept calls, the connection data is returned without unwrapping.
        return send(request) { response, requestId ->
            try {
                val decoded = VpnServiceIpcV3.decodeResponse(response, requestId)
                if (!decoded.ok) {
                    val error = requireNotNull(decoded.error)
                    Result.success(CredentialBrokerResult.Rejected(error.code, error.retryable, error.recovery))
                } else {
                    val data = requireNotNull(decoded.data)
                    Result.success(
                        CredentialBrokerResult.Success(data as IpcV3ResponseData.ManagedTargetConnection),
                    )
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    /**
     * Fetches target execution capabilities for the provider interface. Every outcome other than
     * success is thrown as IllegalStateException, so callers never receive an Unavailable or
     * Rejected value.
     */
    override suspend fun current(): TargetOnlyExecutionCapabilities {
        val request = VpnServiceIpcV3.managedTargetExecutionCapabilitiesRequest(
            requestId = nextRequestId("managed-target-capabilities"),
        )
        val result = send(request) { response, requestId ->
            try {
                val decoded = VpnServiceIpcV3.decodeResponse(response, requestId)
                if (!decoded.ok) {
                    val error = requireNotNull(decoded.error)
                    Result.success(CredentialBrokerResult.Rejected(error.code, error.retryable, error.recovery))
                } else {
                    val data = requireNotNull(decoded.data)
                    Result.success(
                        CredentialBrokerResult.Success(
                            data as IpcV3ResponseData.ManagedTargetExecutionCapabilities,
                        ),
                    )
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
        // fromJsonObject may throw as well; that exception reaches the caller directly rather than
        // becoming InvalidResponse.
        return when (result) {
            is CredentialBrokerResult.Success ->
                TargetOnlyExecutionCapabilities.fromJsonObject(result.value.executionCapabilities)
            is CredentialBrokerResult.Rejected ->
                throw IllegalStateException("LocalSystem rejected target execution capabilities")
            CredentialBrokerResult.Unavailable ->
                throw IllegalStateException("LocalSystem target execution capabilities are unavailable")
            CredentialBrokerResult.InvalidResponse ->
                throw IllegalStateException("LocalSystem target execution capabilities are invalid")
        }
    }

    /**
     * Fetches the same capabilities, but returns a request/response evidence pair instead of
     * parsed capabilities. Its random id leaves the shared counter untouched.
     */
    suspend fun executionCapabilitiesDiagnostics():
        CredentialBrokerResult<DesktopTargetCapabilityEvidence> {
        val request = VpnServiceIpcV3.managedTargetExecutionCapabilitiesRequest(
            "target-diagnostics-${UUID.randomUUID()}",
        )
        val result = send(request) { response, requestId ->
            try {
                val decoded = VpnServiceIpcV3.decodeResponse(response, requestId)
                if (!decoded.ok) {
                    val error = requireNotNull(decoded.error)
                    Result.success(
                        CredentialBrokerResult.Rejected(
                            error.code,
                            error.retryable,
                            error.recovery,
                        ),
                    )
                } else {
                    val data = requireNotNull(decoded.data)
                    Result.success(
                        CredentialBrokerResult.Success(
                            data as IpcV3ResponseData.ManagedTargetExecutionCapabilities,
                        ),
                    )
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
        return when (result) {
            is CredentialBrokerResult.Success -> runCatching {
                // The parsed value is discarded. The call only proves the capabilities parse, and
                // a throw here makes runCatching report InvalidResponse.
                TargetOnlyExecutionCapabilities.fromJsonObject(result.value.executionCapabilities)
                // Round-trips the request through its own encoding, so the evidence holds the
                // fields as sent; a non-object result fails the cast and also ends as
                // InvalidResponse.
                val requestObject = Json.parseToJsonElement(
                    VpnServiceIpcV3.encodeRequest(request).decodeToString(),
                ) as JsonObject
                // The response is rebuilt from the decoded capabilities and the request id, not
                // copied from the raw pipe reply, so it holds only these fields.
                val responseObject = buildJsonObject {
                    put("schema_version", 3)
                    put("message_type", "response")
                    put("request_id", request.requestId)
                    put("ok", true)
                    put("data", buildJsonObject {
                        put("kind", "managed_target_execution_capabilities")
                        put(
                            "execution_capabilities",
                            result.value.executionCapabilities,
                        )
                    })
                }
                DesktopTargetCapabilityEvidence(
                    request = requestObject,
                    response = responseObject,
                )
            }.fold(
                onSuccess = { CredentialBrokerResult.Success(it) },
                onFailure = { CredentialBrokerResult.InvalidResponse },
            )
            is CredentialBrokerResult.Rejected -> result
            CredentialBrokerResult.Unavailable -> CredentialBrokerResult.Unavailable
            CredentialBrokerResult.InvalidResponse -> CredentialBrokerResult.InvalidResponse
        }
    }

    // Runs the pipe exchange on the IO dispatcher: a transport failure is Unavailable,
    // a reply that cannot be decoded is InvalidResponse.
    private suspend fun <T : IpcV3ResponseData> send(
        request: IpcV3Request,
        parse: (String, String) -> Result<CredentialBrokerResult<T>>,
    ): CredentialBrokerResult<T> = withContext(Dispatchers.IO) {
        // Whether this result succeeds separates transport trouble from a bad reply: on failure
        // parse is never called.
        pipeClient.send(request).fold(
            onSuccess = { parse(it, request.requestId).getOrElse { CredentialBrokerResult.InvalidResponse } },
            onFailure = { CredentialBrokerResult.Unavailable },
        )
    }

    /**
     * For example, the first call with prefix "managed-target-status" yields
     * "managed-target-status-1", and the next call with any prefix gets 2.
     */
    private fun nextRequestId(prefix: String): String =
        "$prefix-${requestSequence.incrementAndGet()}"

    /**
     * Copies the binding, device and installation ids from the binding so that every scoped
     * request names the same target.
     */
    private fun scope(binding: ManagedProfilesBinding): ManagedTargetScope =
        ManagedTargetScope(
            accountDeviceBindingId = binding.accountDeviceBindingId,
            deviceId = binding.deviceId,
            installationId = binding.installationId,
        )
}
