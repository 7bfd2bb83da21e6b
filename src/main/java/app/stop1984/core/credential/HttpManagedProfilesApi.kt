/*
 * Sends a profiles request to the activation service and turns the outcome into a
 * ManagedProfilesResult. The request carries the device session and a snapshot of the current
 * execution capabilities. The same snapshot is later used to parse the response. Network failures
 * and 5xx statuses map to Unreachable. Size violations and parse failures map to InvalidResponse.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpNetworkException
import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.BackendRouteProvider

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val CONNECT_TIMEOUT_MILLIS = 6_000
private const val READ_TIMEOUT_MILLIS = 10_000
private const val MAX_REQUEST_BYTES = 64 * 1024
private const val MAX_PROFILES_BUNDLE_BYTES = 768 * 1024

class HttpManagedProfilesApi(
    activationApiBaseUrl: String = "https://service.example/api/client/activation",
    private val httpTransport: AccountHttpTransport,
    private val executionCapabilitiesProvider: ExecutionCapabilitiesProvider,
    private val tunnelRouteProvider: BackendRouteProvider = BackendRouteProvider { BackendRoute.Direct }
) : ManagedProfilesApi {
    // Trailing slashes are trimmed so that a base ending in "/activation/" still yields
    // ".../activation/profiles/v2" with a single slash.
    private val endpoint = activationApiBaseUrl.trimEnd('/') + "/profiles/v2"

    override suspend fun fetch(
        auth: CredentialDeviceAuth,
        binding: ManagedProfilesBinding
    ): ManagedProfilesResult {
        // If the device ids differ, an IllegalArgumentException is thrown before any capability
        // lookup or network call.
        require(auth.deviceId == binding.deviceId) { "managed profiles device binding mismatch" }
        // The capabilities are read once so that the parser validates the bundle against exactly
        // what the request advertised.
        val capabilities = executionCapabilitiesProvider.current()
        val body = buildJsonObject {
            put("schema_version", 1)
            put("message_type", "profiles_v2_request")
            put("device_id", auth.deviceId)
            put("device_session_version", auth.credentials.version)
            put("device_session_token", auth.credentials.token)
            put("execution_capabilities", capabilities.toJsonObject())
        }
        val request = AccountHttpRequest(
            method = "POST",
            url = endpoint,
            headers = mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
            body = body.toString(),
            connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS,
            readTimeoutMillis = READ_TIMEOUT_MILLIS,
            route = tunnelRouteProvider.currentRoute(),
            maxRequestBytes = MAX_REQUEST_BYTES,
            maxResponseBytes = MAX_PROFILES_BUNDLE_BYTES
        )
        // Request and response bodies must be non-empty and within their byte limits
        request.body.orEmpty().encodeToByteArray().let { if (it.size !in 1..MAX_REQUEST_BYTES) return ManagedProfilesResult.InvalidResponse }
        val response = try {
            httpTransport.execute(request)
        } catch (_: AccountHttpNetworkException) {
            // Only AccountHttpNetworkException is caught here, so any other exception from the
            // transport propagates to the caller.
            return ManagedProfilesResult.Unreachable
        }
        // The size check runs before the status check, so an empty or oversized 5xx body yields
        // InvalidResponse rather than Unreachable.
        if (response.body.encodeToByteArray().size !in 1..MAX_PROFILES_BUNDLE_BYTES) return ManagedProfilesResult.InvalidResponse
        if (response.statusCode in 500..599) return ManagedProfilesResult.Unreachable
        return if (response.statusCode == 200) {
            // Any exception thrown while parsing becomes InvalidResponse instead of escaping.
            runCatching {
                ManagedProfilesResult.Success(
                    parseManagedProfilesBundle(response.body, binding, capabilities)
                )
            }.getOrDefault(ManagedProfilesResult.InvalidResponse)
        } else {
            // Statuses other than 200 and 5xx are handed to the error parser, which picks the
            // result.
            parseManagedProfilesError(response)
        }
    }

}
