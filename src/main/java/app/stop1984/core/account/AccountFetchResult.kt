/*
 * Lists the outcomes of fetchAccount: a summary on success, separate Unbound, InvalidSession and
 * Unreachable states, and a message for any other failure.
 */
package app.stop1984.core.account

sealed interface AccountFetchResult {
    data class Success(val summary: AccountSummary) : AccountFetchResult
    data object Unbound : AccountFetchResult
    data object InvalidSession : AccountFetchResult
    data object Unreachable : AccountFetchResult
    data class Failed(val message: String) : AccountFetchResult
}
