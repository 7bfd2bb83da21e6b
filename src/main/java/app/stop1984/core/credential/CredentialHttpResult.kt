/*
 * Callers branch over four outcomes, and the failure cases are typed Nothing, so they fit any
 * expected result type.
 */
package app.stop1984.core.credential

/** Outcome of a call to a credential endpoint. */
sealed interface CredentialHttpResult<out T> {
    data class Success<T>(val value: T) : CredentialHttpResult<T>
    data object Unreachable : CredentialHttpResult<Nothing>
    /**
     * The retryable flag tells the caller whether repeating the call may succeed.
     */
    data class Rejected(val code: String, val retryable: Boolean) : CredentialHttpResult<Nothing>
    data object InvalidResponse : CredentialHttpResult<Nothing>
}
