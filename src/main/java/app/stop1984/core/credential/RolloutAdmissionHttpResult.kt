/*
 * Closed set of admission call outcomes: a JSON success, unreachable, rejected with code and retry
 * flag, rate limited, or invalid.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

sealed interface RolloutAdmissionHttpResult {
    data class Success(val response: JsonObject) : RolloutAdmissionHttpResult

    data object Unreachable : RolloutAdmissionHttpResult

    data class Rejected(
        val code: String,
        val retryable: Boolean,
    ) : RolloutAdmissionHttpResult

    data object RateLimited : RolloutAdmissionHttpResult

    data object InvalidResponse : RolloutAdmissionHttpResult
}
