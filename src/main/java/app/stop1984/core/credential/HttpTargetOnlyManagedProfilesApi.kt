/*
 * Fetches the target-only profiles bundle from the activation service's profiles v2 endpoint. Each
 * request carries the device session, the local service's target-only execution capabilities and a
 * fresh request authority (request id, nonce and the binding ids). The authority's digest goes into
 * the request context that the local service later checks the accepted response against. Network
 * failures and 5xx statuses map to Unreachable, size violations and parse failures to
 * InvalidResponse.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpNetworkException
import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.BackendRouteProvider
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * All durations are in milliseconds. The connection attempt gets 6 s.
 */
private const val CONNECT_TIMEOUT_MILLIS = 6_000
/**
 * Each read from the open connection may wait up to 10 s.
 */
private const val READ_TIMEOUT_MILLIS = 10_000
/**
 * The 64 KiB request cap is checked here before any network call. It is also passed to the
 * transport.
 */
private const val MAX_REQUEST_BYTES = 65_536
/**
 * 802,816 is 784 × 1024. The transport stops reading one byte past this limit.
 */
private const val MAX_RESPONSE_BYTES = 802_816

internal class HttpTargetOnlyManagedProfilesApi(
    apiBaseUrl: String,
    private val transport: AccountHttpTransport,
    private val idGenerator: TargetOnlyFreshnessIdGenerator,
    private val managedDigest: ManagedTransitionDigest,
    private val executionCapabilitiesProvider: TargetOnlyExecutionCapabilitiesProvider,
    private val routeProvider: BackendRouteProvider = BackendRouteProvider { BackendRoute.Direct },
) : TargetOnlyManagedProfilesApi {
    private val endpoint = apiBaseUrl.trimEnd('/') + "/profiles/v2"

    override suspend fun fetch(auth: CredentialDeviceAuth, binding: ManagedProfilesBinding): TargetOnlyProfilesResult {
        // A device mismatch throws IllegalArgumentException instead of returning a result, and
        // nothing is sent.
        require(auth.deviceId == binding.deviceId) { "target-only profiles device binding mismatch" }
        // Fresh ids are drawn on every call. The same pair goes into both the authority and the
        // context, so the response check below ties this exact request to its reply.
        val ids = idGenerator.next()
        val authority = buildJsonObject {
            put("request_id", ids.requestId)
            put("request_nonce", ids.requestNonce)
            put("device_id", binding.deviceId)
            put("account_device_binding_id", binding.accountDeviceBindingId)
            put("installation_lineage_id", binding.installationLineageId)
            put("installation_id", binding.installationId)
            put("key_id", binding.keyId)
        }
        val context = TargetOnlyProfilesRequestContext(
            requestId = ids.requestId,
            requestNonce = ids.requestNonce,
            requestAuthorityDigest = managedDigest.sha256Base64Url(canonicalPhase9Json(authority).encodeToByteArray()),
        )
        val body = buildJsonObject {
            put("schema_version", 1)
            put("message_type", "profiles_v2_request")
            put("device_id", auth.deviceId)
            put("device_session_version", auth.credentials.version)
            put("device_session_token", auth.credentials.token)
            put("execution_capabilities", executionCapabilitiesProvider.current().toJsonObject())
            put("request_authority", authority)
            put("request_authority_digest", context.requestAuthorityDigest)
        }.toString()
        // An oversized body returns InvalidResponse without any network traffic.
        if (body.encodeToByteArray().size > MAX_REQUEST_BYTES) return TargetOnlyProfilesResult.InvalidResponse
        val request = AccountHttpRequest(
            method = "POST",
            url = endpoint,
            body = body,
            headers = mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
            connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS,
            readTimeoutMillis = READ_TIMEOUT_MILLIS,
            route = routeProvider.currentRoute(),
            maxRequestBytes = MAX_REQUEST_BYTES,
            maxResponseBytes = MAX_RESPONSE_BYTES,
        )
        // Only AccountHttpNetworkException maps to Unreachable. Any other exception from the
        // transport propagates to the caller.
        val response = try {
            transport.execute(request)
        } catch (_: AccountHttpNetworkException) {
            return TargetOnlyProfilesResult.Unreachable
        }
        // Statuses are checked in order. Any 5xx is Unreachable even with an empty body; the size
        // check then runs for all other statuses.
        if (response.statusCode in 500..599) return TargetOnlyProfilesResult.Unreachable
        // An empty body fails here, whatever its status. For example, a 401 with no body becomes
        // InvalidResponse instead of reaching the error parser.
        if (response.body.encodeToByteArray().size !in 1..MAX_RESPONSE_BYTES) return TargetOnlyProfilesResult.InvalidResponse
        // Every other non-200 status below 500, such as 401 or 204, goes to the error parser
        // together with its body.
        if (response.statusCode != 200) return parseTargetOnlyProfilesError(response.statusCode, response.body)
        // Any exception thrown while parsing or checking the response against the context becomes
        // InvalidResponse.
        return runCatching {
            TargetOnlyProfilesResult.Success(parseTargetOnlyProfilesResponse(response.body, context, managedDigest))
        }.getOrDefault(TargetOnlyProfilesResult.InvalidResponse)
    }
}
