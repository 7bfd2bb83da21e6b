/*
 * Models the outcome of a managed delivery HTTP call: a typed value, no reply, a coded rejection,
 * or an unusable response.
 */
package app.stop1984.core.credential

/**
 * Because T is declared out, the failure variants typed with Nothing fit any expected result type.
 */
sealed interface ManagedDeliveryHttpResult<out T> {
    data class Success<T>(val value: T) : ManagedDeliveryHttpResult<T>
    data object Unreachable : ManagedDeliveryHttpResult<Nothing>
    data class Rejected(
        val code: String,
        val retryable: Boolean,
        val recovery: String,
    ) : ManagedDeliveryHttpResult<Nothing>
    data object InvalidResponse : ManagedDeliveryHttpResult<Nothing>
}
