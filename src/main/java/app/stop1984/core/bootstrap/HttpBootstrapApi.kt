/*
 * Talks to the bootstrap HTTP service on behalf of a device: it registers the device, exchanges it
 * for a temporary profile, and starts, polls or cancels a pairing. Each public call first checks
 * the required request fields locally. It then builds a JSON body that carries the current device
 * session credentials and posts it through the shared transport on the current backend route. The
 * outcome becomes a private three-way call result (response, network failure, no session) before
 * any status code is read. Status mapping then runs in a fixed priority order: success first, then
 * typed error codes, then bare 404 and 5xx.
 */
package app.stop1984.core.bootstrap

import app.stop1984.core.account.AccountHttpNetworkException
import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.BackendRouteProvider
import app.stop1984.core.account.DeviceSessionProvider
import app.stop1984.core.pairing.PairingPresentation
import app.stop1984.core.pairing.PairingSnapshot
import app.stop1984.core.pairing.PairingStatus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * The activation base URL is only used to derive the bootstrap base URL; the transport, session
 * provider and route provider are consulted on every request, so their current state at call time
 * is what gets sent.
 */
class HttpBootstrapApi(
    activationApiBaseUrl: String,
    private val httpTransport: AccountHttpTransport,
    private val deviceSessionProvider: DeviceSessionProvider,
    private val tunnelRouteProvider: BackendRouteProvider,
) : BootstrapApi {
    /**
     * Trailing slashes are trimmed before the suffix is removed, so "base/activation/" becomes
     * "base" and then "base/bootstrap/v1". "base/" gives "base/bootstrap/v1", and a URL without
     * the suffix is kept as it is.
     */
    private val baseUrl = "${activationApiBaseUrl.trimEnd('/').removeSuffix("/activation")}/bootstrap/v1"

    override suspend fun register(request: BootstrapDeviceRequest): BootstrapRegisterResult {
        // A validation failure returns before credentials are read or any request is made.
        validateRequest(request)?.let { return BootstrapRegisterResult.Failed(it) }
        return when (val result = post("$baseUrl/register", request, readTimeoutMillis = 8_000)) {
            BootstrapCallResult.NetworkFailure -> BootstrapRegisterResult.Unreachable
            BootstrapCallResult.SessionUnavailable -> {
                BootstrapRegisterResult.Failed("device session unavailable")
            }
            is BootstrapCallResult.Response -> {
                val response = result.response
                val code = errorCode(response)
                when {
                    // The 2xx branch is checked first, so a successful status wins even if the
                    // body also carries an error code. "created" falls back to false when the body
                    // is not an object, the field is missing, or it is not a boolean.
                    response.statusCode in 200..299 -> BootstrapRegisterResult.Success(
                        (objectOrNull(response)?.get("created") as? JsonPrimitive)
                            ?.booleanOrNull
                            ?: false,
                    )
                    // Either signal is enough: a 401 with any code, or this code under any non-2xx
                    // status.
                    response.statusCode == 401 || code == "invalid_device_session" -> {
                        BootstrapRegisterResult.InvalidSession
                    }
                    response.statusCode == 409 || code == "device_session_conflict" -> {
                        BootstrapRegisterResult.Conflict
                    }
                    // Rate limiting is recognised only by its code; a bare 429 without it falls
                    // through to the generic HTTP failure.
                    code == "rate_limited" -> BootstrapRegisterResult.RateLimited
                    // A 404 with no error code is read as the service route not existing here, so
                    // it is reported like an outage. A 404 with an unknown code becomes Failed
                    // instead.
                    isUntypedNotFound(response, code) -> BootstrapRegisterResult.Unreachable
                    response.statusCode in 500..599 -> BootstrapRegisterResult.Unreachable
                    else -> BootstrapRegisterResult.Failed("HTTP ${response.statusCode}")
                }
            }
        }
    }

    override suspend fun exchangeTemporary(
        request: BootstrapDeviceRequest,
    ): BootstrapTemporaryResult {
        validateRequest(request)?.let { return BootstrapTemporaryResult.Failed(it) }
        // This exchange gets a longer read timeout (12 s) than the other calls (8 s).
        return when (val result = post("$baseUrl/temp/exchange", request, readTimeoutMillis = 12_000)) {
            BootstrapCallResult.NetworkFailure -> BootstrapTemporaryResult.Unreachable
            BootstrapCallResult.SessionUnavailable -> {
                BootstrapTemporaryResult.Failed("device session unavailable")
            }
            is BootstrapCallResult.Response -> {
                val response = result.response
                val code = errorCode(response)
                when {
                    response.statusCode in 200..299 -> {
                        // A missing, null or non-primitive profile becomes an empty string, and a
                        // blank profile is a failure even under a 2xx status.
                        val profile = objectOrNull(response)
                            ?.stringField("profile")
                            .orEmpty()
                        if (profile.isBlank()) {
                            BootstrapTemporaryResult.Failed("bootstrap response missing profile")
                        } else {
                            BootstrapTemporaryResult.Success(profile)
                        }
                    }
                    response.statusCode == 401 || code == "invalid_device_session" -> {
                        BootstrapTemporaryResult.InvalidSession
                    }
                    code == "provisional_not_found" -> BootstrapTemporaryResult.NotRegistered
                    code == "temporary_quota_exceeded" -> BootstrapTemporaryResult.QuotaExceeded
                    code == "rate_limited" -> BootstrapTemporaryResult.RateLimited
                    isUntypedNotFound(response, code) -> BootstrapTemporaryResult.Unreachable
                    response.statusCode in 500..599 -> BootstrapTemporaryResult.Unreachable
                    else -> BootstrapTemporaryResult.Failed("HTTP ${response.statusCode}")
                }
            }
        }
    }

    override suspend fun startPairing(
        request: BootstrapDeviceRequest,
    ): PairingStartResult {
        validateRequest(request)?.let { return PairingStartResult.Failed(it) }
        return when (val result = post("$baseUrl/pair/start", request, readTimeoutMillis = 8_000)) {
            BootstrapCallResult.NetworkFailure -> PairingStartResult.Unreachable
            BootstrapCallResult.SessionUnavailable ->
                PairingStartResult.Failed("device session unavailable")
            is BootstrapCallResult.Response -> {
                val response = result.response
                val code = errorCode(response)
                when {
                    response.statusCode in 200..299 -> {
                        // Every field check below exits the let with null, so any malformed,
                        // missing or non-object body ends as Failed("invalid pairing response")
                        // rather than a partial presentation.
                        val presentation = objectOrNull(response)?.let { payload ->
                            val pairingId = payload.stringField("pairing_id")
                                .takeIf(String::isNotBlank)
                                ?: return@let null
                            val status = PairingStatus.fromWire(
                                payload.stringField("status"),
                            ) ?: return@let null
                            // A freshly started pairing must report Pending; any other known
                            // status is treated as an invalid response.
                            if (status != PairingStatus.Pending) return@let null
                            val shortCode = payload.stringField("short_code")
                                .takeIf(String::isNotBlank)
                                ?: return@let null
                            // The full QR payload is kept for display; only the token extracted
                            // from it is validated.
                            val qrPayload = payload.stringField("qr_payload")
                            // The pair token must be 43 URL-safe base64 characters after the prefix.
                            val pairToken = qrPayload
                                .removePrefix("https://pairing.example/pair/")
                                .takeIf {
                                    // The prefix is tested on the original string because
                                    // removePrefix returns its input unchanged when the prefix is
                                    // absent. Without this test, any 43-character payload made
                                    // only of allowed characters would pass.
                                    qrPayload.startsWith("https://pairing.example/pair/") &&
                                        it.length == 43 &&
                                        it.all { char ->
                                            char in 'A'..'Z' ||
                                                char in 'a'..'z' ||
                                                char in '0'..'9' ||
                                                char == '-' ||
                                                char == '_'
                                        }
                                } ?: return@let null
                            val telegramUrl = payload.stringField("telegram_url")
                            // The link must match a fixed deep link ending in "pair_" plus the
                            // same token, so the QR payload and the link are guaranteed to name
                            // the same pairing.
                            if (telegramUrl != "https://t.me/pairing_example_bot?start=pair_$pairToken") {
                                return@let null
                            }
                            val expiresAt = payload.stringField("expires_at")
                                .takeIf(String::isNotBlank)
                                ?: return@let null
                            // intField yields 0 for a missing, null or non-integer value, so the
                            // next check rejects those cases together with negative values.
                            val pollSeconds = payload.intField("poll_after_seconds")
                            if (pollSeconds <= 0) return@let null
                            PairingPresentation(
                                pairingId = pairingId,
                                status = status,
                                shortCode = shortCode,
                                qrPayload = qrPayload,
                                telegramUrl = telegramUrl,
                                expiresAt = expiresAt,
                                pollAfterSeconds = pollSeconds,
                            )
                        }
                        presentation?.let { PairingStartResult.Success(it) }
                            ?: PairingStartResult.Failed("invalid pairing response")
                    }
                    response.statusCode == 401 || code == "invalid_device_session" -> {
                        PairingStartResult.InvalidSession
                    }
                    code == "provisional_not_found" -> PairingStartResult.NotRegistered
                    code == "rate_limited" -> PairingStartResult.RateLimited
                    isUntypedNotFound(response, code) -> PairingStartResult.Unreachable
                    response.statusCode in 500..599 -> PairingStartResult.Unreachable
                    else -> PairingStartResult.Failed("HTTP ${response.statusCode}")
                }
            }
        }
    }

    override suspend fun pairingStatus(
        request: PairingStatusRequest,
    ): PairingStatusResult {
        // Status and cancel share the body shape, validation and result mapping; only the path
        // differs.
        return pairingStateCall("$baseUrl/pair/status", request)
    }

    override suspend fun cancelPairing(
        request: PairingStatusRequest,
    ): PairingStatusResult {
        return pairingStateCall("$baseUrl/pair/cancel", request)
    }

    private suspend fun pairingStateCall(
        url: String,
        request: PairingStatusRequest,
    ): PairingStatusResult {
        // These checks mirror validateRequest for the pairing request shape and likewise return
        // before any credential read or network call.
        val error = when {
            request.deviceId.isBlank() -> "device_id is required"
            request.pairingId.isBlank() -> "pairing_id is required"
            else -> null
        }
        if (error != null) return PairingStatusResult.Failed(error)
        return when (val result = postPairingState(url, request, readTimeoutMillis = 8_000)) {
            BootstrapCallResult.NetworkFailure -> PairingStatusResult.Unreachable
            BootstrapCallResult.SessionUnavailable ->
                PairingStatusResult.Failed("device session unavailable")
            is BootstrapCallResult.Response -> {
                val response = result.response
                // The body is parsed once here and reused for the error code, the reported status
                // and the success snapshot.
                val payload = objectOrNull(response)
                val code = payload?.stringField("code").orEmpty()
                // The status is read regardless of HTTP status so that a non-pending answer can
                // report what state the pairing reached. It is null when the field is absent or
                // not a known wire value.
                val status = payload?.stringField("status")
                    ?.let(PairingStatus::fromWire)
                when {
                    response.statusCode in 200..299 -> {
                        val snapshot = payload?.let { body ->
                            val pairingId = body.stringField("pairing_id")
                                .takeIf(String::isNotBlank)
                                ?: return@let null
                            // Unlike startPairing, any known status is accepted here, because
                            // polling has to see terminal states as well.
                            val snapshotStatus = PairingStatus.fromWire(
                                body.stringField("status"),
                            ) ?: return@let null
                            val expiresAt = body.stringField("expires_at")
                                .takeIf(String::isNotBlank)
                                ?: return@let null
                            val pollSeconds = body.intField("poll_after_seconds")
                            if (pollSeconds <= 0) return@let null
                            PairingSnapshot(
                                pairingId = pairingId,
                                status = snapshotStatus,
                                expiresAt = expiresAt,
                                pollAfterSeconds = pollSeconds,
                            )
                        }
                        snapshot?.let(PairingStatusResult::Success)
                            ?: PairingStatusResult.Failed("invalid pairing status response")
                    }
                    response.statusCode == 401 || code == "invalid_device_session" -> {
                        PairingStatusResult.InvalidSession
                    }
                    code == "provisional_not_found" -> PairingStatusResult.NotRegistered
                    code == "pairing_not_found" -> PairingStatusResult.NotFound
                    // An expired pairing is recognised by a 410 status or by its code. Since
                    // provisional_not_found and pairing_not_found are checked first, they win over
                    // a 410.
                    response.statusCode == 410 || code == "pairing_expired" -> {
                        PairingStatusResult.Expired
                    }
                    response.statusCode == 409 || code == "pairing_not_pending" -> {
                        // The attached status may be null if the body did not carry a recognisable
                        // one.
                        PairingStatusResult.AlreadyTerminal(status)
                    }
                    isUntypedNotFound(response, code) -> PairingStatusResult.Unreachable
                    response.statusCode in 500..599 -> PairingStatusResult.Unreachable
                    else -> PairingStatusResult.Failed("HTTP ${response.statusCode}")
                }
            }
        }
    }

    private suspend fun post(
        url: String,
        request: BootstrapDeviceRequest,
        readTimeoutMillis: Int,
    ): BootstrapCallResult {
        // Any exception thrown while reading the credentials is reported as an unavailable session
        // instead of propagating.
        val credentials = runCatching {
            deviceSessionProvider.getCredentials()
        }.getOrElse {
            return BootstrapCallResult.SessionUnavailable
        }
        // Credentials are read on every call, so a session replaced between calls is picked up
        // without rebuilding this object.
        val body = buildJsonObject {
            put("device_id", request.deviceId)
            put("device_type", request.deviceType)
            put("device_model", request.deviceModel)
            put("app_version", request.appVersion)
            // Version and token travel in the JSON body rather than in headers.
            put("device_session_version", credentials.version)
            put("device_session_token", credentials.token)
        }
        return execute(url, body, readTimeoutMillis)
    }

    private suspend fun postPairingState(
        url: String,
        request: PairingStatusRequest,
        readTimeoutMillis: Int,
    ): BootstrapCallResult {
        val credentials = runCatching {
            deviceSessionProvider.getCredentials()
        }.getOrElse {
            return BootstrapCallResult.SessionUnavailable
        }
        // Pairing calls send only the device and pairing identifiers plus the session; device
        // type, model and app version are not included.
        val body = buildJsonObject {
            put("device_id", request.deviceId)
            put("pairing_id", request.pairingId)
            put("device_session_version", credentials.version)
            put("device_session_token", credentials.token)
        }
        return execute(url, body, readTimeoutMillis = 8_000)
    }

    private suspend fun execute(
        url: String,
        body: JsonObject,
        readTimeoutMillis: Int,
    ): BootstrapCallResult {
        // JsonObject.toString produces the JSON text that is sent as the request body.
        val httpRequest = AccountHttpRequest(
            method = "POST",
            url = url,
            body = body.toString(),
            headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
            ),
            connectTimeoutMillis = 8_000,
            readTimeoutMillis = readTimeoutMillis,
            route = tunnelRouteProvider.currentRoute(),
        )
        // Only the transport's network exception becomes NetworkFailure; any other exception
        // propagates to the caller.
        val response = try {
            httpTransport.execute(httpRequest)
        } catch (_: AccountHttpNetworkException) {
            return BootstrapCallResult.NetworkFailure
        }
        return try {
            // The size is measured in UTF-8 bytes of the decoded body, so multi-byte characters
            // count more than once. A body over the request's limit is reported as a network
            // failure, which callers map to Unreachable.
            val responseBytes = response.body.encodeToByteArray().size
            if (responseBytes > httpRequest.maxResponseBytes) {
                BootstrapCallResult.NetworkFailure
            } else {
                BootstrapCallResult.Response(response)
            }
        } catch (_: AccountHttpNetworkException) {
            BootstrapCallResult.NetworkFailure
        }
    }

    /**
     * Blank means empty or whitespace only; device model and app version are not required.
     */
    private fun validateRequest(request: BootstrapDeviceRequest): String? {
        return when {
            request.deviceId.isBlank() -> "device_id is required"
            request.deviceType.isBlank() -> "device_type is required"
            else -> null
        }
    }

    /**
     * Returns null for unparseable text and for valid JSON that is not an object, such as an array
     * or a bare string. Callers then treat every field as missing.
     */
    private fun objectOrNull(response: AccountHttpResponse): JsonObject? {
        return runCatching {
            Json.parseToJsonElement(response.body) as? JsonObject
        }.getOrNull()
    }

    /**
     * An empty string stands for "no code", so code comparisons fail and isUntypedNotFound can
     * treat the response as untyped.
     */
    private fun errorCode(response: AccountHttpResponse): String {
        return objectOrNull(response)?.stringField("code").orEmpty()
    }

    private fun isUntypedNotFound(
        response: AccountHttpResponse,
        code: String,
    ): Boolean {
        // Example: status 404 with body {"code":"pairing_not_found"} is not untyped, but 404 with
        // an empty or non-JSON body is.
        return response.statusCode == 404 && code.isBlank()
    }

    private fun JsonObject.stringField(name: String): String {
        // JSON null, a missing key, or an object or array value all give an empty string. Numbers
        // and booleans give their literal text.
        return (this[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    private fun JsonObject.intField(name: String): Int {
        // Missing, null, non-numeric or out-of-range values all give 0.
        return (this[name] as? JsonPrimitive)?.intOrNull ?: 0
    }

    /**
     * Keeps transport and session outcomes apart from HTTP responses, so each public call maps
     * them to its own result type before looking at status codes.
     */
    private sealed interface BootstrapCallResult {
        data class Response(val response: AccountHttpResponse) : BootstrapCallResult
        data object NetworkFailure : BootstrapCallResult
        data object SessionUnavailable : BootstrapCallResult
    }
}
