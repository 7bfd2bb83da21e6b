/*
 * Brokers credential-key operations for the desktop app by sending versioned IPC requests to the
 * VPN service over a pipe client. Each public method builds one request with a fresh id from a
 * shared counter. It hands the request to the private exchange helper, which runs the send on the
 * IO dispatcher and turns the reply into Unavailable, Rejected, InvalidResponse or Success. Only
 * resetInstallation does more: it checks the receipt's shape before sending, and afterwards checks
 * that the service's reply agrees with the signed payload.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.CredentialBrokerResult
import app.stop1984.core.credential.CredentialKeyBroker
import app.stop1984.core.ipc.IpcV3Request
import app.stop1984.core.ipc.IpcV3Response
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.VpnServiceIpcV3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.atomic.AtomicLong

internal class DesktopCredentialKeyBroker(
    private val pipeClient: DesktopVpnServiceV3Client = WindowsVpnServiceV3PipeClient(),
) : CredentialKeyBroker {
    /**
     * One counter shared by every request type and every concurrent caller of this broker;
     * incrementAndGet makes the first id end in 1.
     */
    private val requestSequence = AtomicLong()

    override suspend fun status(): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyInventory> {
        val request = VpnServiceIpcV3.credentialKeyStatusRequest(nextRequestId("key-status"))
        // If the reply carries a different data variant, the safe cast gives null, and exchange
        // turns that into InvalidResponse.
        return request.exchange { it.data as? IpcV3ResponseData.CredentialKeyInventory }
    }

    override suspend fun resetReadiness(): CredentialBrokerResult<IpcV3ResponseData.CredentialResetReadiness> {
        val request = VpnServiceIpcV3.credentialResetReadinessRequest(nextRequestId("reset-readiness"))
        return request.exchange { it.data as? IpcV3ResponseData.CredentialResetReadiness }
    }

    override suspend fun resetInstallation(receipt: JsonObject): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyOperation> {
        // A receipt without a signed_transcript object holding a payload object is rejected here,
        // before anything is sent to the service.
        val signedTranscript = receipt["signed_transcript"] as? JsonObject
            ?: return CredentialBrokerResult.InvalidResponse
        val payload = signedTranscript["payload"] as? JsonObject
            ?: return CredentialBrokerResult.InvalidResponse
        // The service gets the whole receipt; only the local check below reads the payload.
        val request = VpnServiceIpcV3.credentialInstallationResetRequest(
            requestId = nextRequestId("key-reset"),
            receipt = receipt,
        )
        val result = request.exchange { it.data as? IpcV3ResponseData.CredentialKeyOperation }
        // Unavailable, Rejected and InvalidResponse results are returned unchanged, so the field
        // checks run only on a Success.
        if (result !is CredentialBrokerResult.Success) return result
        val operation = result.value
        // Each operation value is wrapped in JsonPrimitive and compared with the payload entry of
        // the same name; for example, a payload key_id of "k1" matches only when operation.keyId
        // is "k1", and a missing payload entry never matches.
        val expectedFields = mapOf(
            "device_id" to operation.deviceId,
            "account_device_binding_id" to operation.accountDeviceBindingId,
            "installation_lineage_id" to operation.installationLineageId,
            "installation_id" to operation.installationId,
            "key_id" to operation.keyId,
        )
        // The service must report a completed reset with a new installation that matches the signed receipt.
        if (operation.operation != "reset_installation" ||
            operation.state != "deleted" ||
            operation.replacementInstallationId == null ||
            operation.replacementInstallationId == operation.installationId ||
            expectedFields.any { (field, value) -> payload[field] != JsonPrimitive(value) }
        ) {
            // A reply the service marked ok is still reported as InvalidResponse when any of these
            // checks fails.
            return CredentialBrokerResult.InvalidResponse
        }
        return result
    }

    override suspend fun beginEnrollment(
        deviceId: String,
        enrollmentHandoffId: String,
    ): CredentialBrokerResult<IpcV3ResponseData.PendingCredentialKey> {
        val request = VpnServiceIpcV3.credentialKeyBeginEnrollmentRequest(
            requestId = nextRequestId("key-begin"),
            deviceId = deviceId,
            enrollmentHandoffId = enrollmentHandoffId,
        )
        return request.exchange { it.data as? IpcV3ResponseData.PendingCredentialKey }
    }

    override suspend fun refreshEnrollmentCapability(
        deviceId: String,
        pendingKeyHandle: String,
        enrollmentHandoffId: String,
    ): CredentialBrokerResult<IpcV3ResponseData.PendingCredentialKey> {
        val request = VpnServiceIpcV3.credentialKeyRefreshEnrollmentCapabilityRequest(
            requestId = nextRequestId("key-capability"),
            deviceId = deviceId,
            pendingKeyHandle = pendingKeyHandle,
            enrollmentHandoffId = enrollmentHandoffId,
        )
        return request.exchange { it.data as? IpcV3ResponseData.PendingCredentialKey }
    }

    override suspend fun completeProof(
        profileKeyset: JsonObject,
        challenge: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyProof> {
        val request = VpnServiceIpcV3.credentialKeyCompleteProofRequest(
            requestId = nextRequestId("key-proof"),
            profileKeyset = profileKeyset,
            challenge = challenge,
        )
        return request.exchange { it.data as? IpcV3ResponseData.CredentialKeyProof }
    }

    override suspend fun finalize(
        profileKeyset: JsonObject,
        receipt: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyOperation> {
        val request = VpnServiceIpcV3.credentialKeyFinalizeRequest(
            requestId = nextRequestId("key-finalize"),
            profileKeyset = profileKeyset,
            receipt = receipt,
        )
        return request.exchange { it.data as? IpcV3ResponseData.CredentialKeyOperation }
    }

    // Sends the request over the pipe on the IO dispatcher and maps the reply to a broker result.
    private suspend inline fun <reified T : Any> IpcV3Request.exchange(
        crossinline field: (IpcV3Response) -> T?,
    ): CredentialBrokerResult<T> = withContext(Dispatchers.IO) {
        // A failed send returns Unavailable straight from the withContext block, so no decoding is
        // tried.
        val raw = pipeClient.send(this@exchange).getOrElse { return@withContext CredentialBrokerResult.Unavailable }
        // Any exception thrown while decoding or checking the reply is caught here and becomes
        // InvalidResponse.
        runCatching {
            // Decoding is given this request's own id along with the raw reply.
            val response = VpnServiceIpcV3.decodeResponse(raw, requestId)
            if (!response.ok) {
                // A failed reply without an error object throws here, so it ends up as
                // InvalidResponse rather than Rejected.
                val error = requireNotNull(response.error)
                CredentialBrokerResult.Rejected(
                    code = error.code,
                    retryable = error.retryable,
                    recovery = error.recovery,
                )
            } else {
                // A null from the field selector throws here, so a reply with the wrong data
                // variant becomes InvalidResponse.
                CredentialBrokerResult.Success(requireNotNull(field(response)))
            }
        }.getOrElse { CredentialBrokerResult.InvalidResponse }
    }

    /**
     * Ids look like "key-status-1" and then "key-proof-2", because every prefix draws from the
     * same counter.
     */
    private fun nextRequestId(prefix: String): String =
        "$prefix-${requestSequence.incrementAndGet()}"
}
