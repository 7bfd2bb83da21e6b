/*
 * Sends a rollout admission query as a JSON POST and folds every outcome into a
 * RolloutAdmissionHttpResult. The body is built from the intent and auth, checked for size, then
 * sent over whatever route the provider reports at call time. The response is screened by size and
 * status before it is parsed. Only AccountHttpNetworkException becomes Unreachable; any other
 * exception from the transport propagates.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpNetworkException
import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.BackendRouteProvider

/**
 * Byte caps of 16384 for requests and 131072 for responses.
 */
private const val MAX_ROLLOUT_REQUEST_BYTES = 16 * 1024
private const val MAX_ROLLOUT_RESPONSE_BYTES = 128 * 1024

class HttpRolloutAdmissionApi(
    activationApiBaseUrl: String =
        "https://api.example/activation",
    private val httpTransport: AccountHttpTransport,
    private val tunnelRouteProvider: BackendRouteProvider =
        BackendRouteProvider { BackendRoute.Direct }
) : RolloutAdmissionApi {
  // Trailing slashes are trimmed so a base URL ending in '/' does not produce a double slash.
  private val endpoint =
      "${activationApiBaseUrl.trimEnd('/')}/rollout-admissions/current"

  override suspend fun query(
      auth: CredentialDeviceAuth,
      intent: RolloutAdmissionIntent
  ): RolloutAdmissionHttpResult {
    val body = intent.request(auth).toString()
    // Sizes are UTF-8 byte counts, so an empty body or one over 16,384 bytes is never sent.
    if (body.encodeToByteArray().size !in 1..MAX_ROLLOUT_REQUEST_BYTES) {
      return RolloutAdmissionHttpResult.InvalidResponse
    }
    val request =
        AccountHttpRequest(
            "POST",
            endpoint,
            body,
            mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json"),
            6_000,
            8_000,
            tunnelRouteProvider.currentRoute(),
            MAX_ROLLOUT_REQUEST_BYTES,
            MAX_ROLLOUT_RESPONSE_BYTES)
    val response =
        try {
          httpTransport.execute(request)
        } catch (e: AccountHttpNetworkException) {
          return RolloutAdmissionHttpResult.Unreachable
        }
    if (response.body.encodeToByteArray().size !in 1..MAX_ROLLOUT_RESPONSE_BYTES) {
      return RolloutAdmissionHttpResult.InvalidResponse
    }
    // A 429 becomes RateLimited only when its body parses to a Rejected with code RATE_LIMITED;
    // anything else is InvalidResponse.
    if (response.statusCode == 429) {
      return when (val parsed = parseRolloutError(response.body, "RATE_LIMITED")) {
        is RolloutAdmissionHttpResult.Rejected ->
            if (parsed.code == "RATE_LIMITED") RolloutAdmissionHttpResult.RateLimited
            else RolloutAdmissionHttpResult.InvalidResponse
        else -> RolloutAdmissionHttpResult.InvalidResponse
      }
    }
    if (response.statusCode != 200) {
      // Other 2xx codes such as 204 count as malformed, while non-2xx codes go to
      // parseRolloutError.
      return if (response.statusCode in 200..299) {
        RolloutAdmissionHttpResult.InvalidResponse
      } else {
        parseRolloutError(response.body)
      }
    }
    // Any exception while parsing a 200 body becomes InvalidResponse.
    return runCatching {
          RolloutAdmissionHttpResult.Success(parseRolloutResponse(response.body, intent))
        }
        .getOrElse { RolloutAdmissionHttpResult.InvalidResponse }
  }
}
