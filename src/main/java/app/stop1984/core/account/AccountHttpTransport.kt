/*
 * Suspending transport contract; connection failures are declared as AccountHttpNetworkException.
 */
package app.stop1984.core.account

interface AccountHttpTransport {
    @Throws(AccountHttpNetworkException::class)
    suspend fun execute(request: AccountHttpRequest): AccountHttpResponse
}
