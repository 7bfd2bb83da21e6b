/*
 * Implements the rollout admission broker by forwarding challenge and verify calls to the VPN
 * service through the desktop pipe client. Each public method builds a v3 request tagged with a
 * fresh id and the current account hash, sends it through the shared call helper on the IO
 * dispatcher, then parses the returned payload into the core type. Send failures become
 * Unavailable, error replies become Rejected, and decode, cast or parse exceptions become
 * InvalidResponse.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.CredentialBrokerResult
import app.stop1984.core.credential.RolloutAdmissionBroker
import app.stop1984.core.credential.RolloutAdmissionChallenge
import app.stop1984.core.credential.RolloutAdmissionKind
import app.stop1984.core.credential.RolloutAdmissionVerification
import app.stop1984.core.ipc.IpcV3Request
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.VpnServiceIpcV3

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

internal class DesktopRolloutAdmissionBroker(
    private val pipeClient: DesktopVpnServiceV3Client,
    private val accountId: () -> Long?,
) : RolloutAdmissionBroker {
    /**
     * Shared by both methods and starting at zero, so the first call gets suffix 1 whatever its
     * prefix, e.g. "rollout-challenge-1" then "rollout-verify-2"; ids are unique per broker
     * instance, not per prefix.
     */
    private val requestSequence = AtomicLong()

    override suspend fun challenge(
        kind: RolloutAdmissionKind,
        deviceId: String,
    ): CredentialBrokerResult<RolloutAdmissionChallenge> {
        val request =
            VpnServiceIpcV3.rolloutAdmissionChallengeRequest(
                requestId = nextRequestId("rollout-challenge"),
                requestedKind = kind.wireValue,
                deviceId = deviceId,
                expectedAccountIdHash = currentAccountHash(),
            )
        // Rejected is returned unchanged, keeping its code, retryable flag and recovery, while the
        // other failures are rebuilt as the challenge result type.
        return when (val result = call<IpcV3ResponseData.RolloutAdmissionChallenge>(request)) {
            is CredentialBrokerResult.Success ->
                runCatching {
                    // A challenge the service accepted but that fails to parse still ends as
                    // InvalidResponse.
                    CredentialBrokerResult.Success(
                        RolloutAdmissionChallenge.parse(result.value.challenge),
                    )
                }.getOrElse { CredentialBrokerResult.InvalidResponse }

            is CredentialBrokerResult.Rejected -> result
            CredentialBrokerResult.Unavailable -> CredentialBrokerResult.Unavailable
            CredentialBrokerResult.InvalidResponse -> CredentialBrokerResult.InvalidResponse
        }
    }

    override suspend fun verify(
        response: JsonObject,
    ): CredentialBrokerResult<RolloutAdmissionVerification> {
        val request =
            VpnServiceIpcV3.rolloutAdmissionVerifyRequest(
                requestId = nextRequestId("rollout-verify"),
                response = response,
                expectedAccountIdHash = currentAccountHash(),
            )
        return when (val result = call<IpcV3ResponseData.RolloutAdmissionVerification>(request)) {
            is CredentialBrokerResult.Success ->
                runCatching {
                    // As with challenges, a verification that fails to parse becomes
                    // InvalidResponse rather than an exception.
                    CredentialBrokerResult.Success(
                        RolloutAdmissionVerification.parse(result.value.verification),
                    )
                }.getOrElse { CredentialBrokerResult.InvalidResponse }

            is CredentialBrokerResult.Rejected -> result
            CredentialBrokerResult.Unavailable -> CredentialBrokerResult.Unavailable
            CredentialBrokerResult.InvalidResponse -> CredentialBrokerResult.InvalidResponse
        }
    }

    // Sends the request over the pipe on the IO dispatcher and maps the reply to a broker result.
    private suspend inline fun <reified T : IpcV3ResponseData> call(
        request: IpcV3Request,
    ): CredentialBrokerResult<T> =
        withContext(Dispatchers.IO) {
            // Any send failure maps to Unavailable whatever its cause.
            pipeClient.send(request).fold(
                onSuccess = { raw ->
                    runCatching {
                        val response = VpnServiceIpcV3.decodeResponse(raw, request.requestId)
                        if (!response.ok) {
                            // A reply with ok false but no error object throws here and so ends as
                            // InvalidResponse, not Rejected.
                            val error = requireNotNull(response.error)
                            CredentialBrokerResult.Rejected(error.code, error.retryable, error.recovery)
                        } else {
                            // Because T is reified the cast is checked at runtime: missing data or
                            // data of another response kind throws and becomes InvalidResponse.
                            CredentialBrokerResult.Success(
                                requireNotNull(response.data) as T,
                            )
                        }
                    }.getOrElse { CredentialBrokerResult.InvalidResponse }
                },
                onFailure = { CredentialBrokerResult.Unavailable },
            )
        }

    private fun nextRequestId(prefix: String): String = "$prefix-${requestSequence.incrementAndGet()}"

    private fun currentAccountHash(): String {
        // Throws when no account is set or the id is not positive; this runs while building the
        // request, outside call, so the exception leaves challenge or verify instead of becoming a
        // result.
        val id = requireNotNull(accountId())
        require(id > 0L)
        return windowsAccountIdHash(id)
    }
}
