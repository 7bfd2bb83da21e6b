/*
 * Status code and body of a completed call. toString hides the body.
 */
package app.stop1984.core.account

data class AccountHttpResponse(val statusCode: Int, val body: String) {
    override fun toString(): String = "AccountHttpResponse(statusCode=$statusCode, body=<redacted>)"
}
