/*
 * Outcome of a credential broker call: a typed value, a rejection, no broker, or an unusable
 * reply.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3Recovery

sealed interface CredentialBrokerResult<out T> {
    data class Success<T>(val value: T) : CredentialBrokerResult<T>

    /**
     * Typed as Nothing, so one value fits a result of any type.
     */
    data class Rejected(
        val code: String,
        val retryable: Boolean,
        val recovery: IpcV3Recovery,
    ) : CredentialBrokerResult<Nothing>

    data object Unavailable : CredentialBrokerResult<Nothing>

    data object InvalidResponse : CredentialBrokerResult<Nothing>
}
