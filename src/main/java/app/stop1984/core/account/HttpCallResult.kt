/*
 * Distinguishes a received account HTTP response from a network failure that carries no response.
 */
package app.stop1984.core.account

internal sealed interface HttpCallResult {
    data class Response(val response: AccountHttpResponse) : HttpCallResult

    data object NetworkFailure : HttpCallResult
}
