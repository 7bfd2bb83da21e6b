/*
 * Outcome of a change: success, an unreachable backend, or a failure with a message.
 */
package app.stop1984.core.account

sealed interface AccountMutationResult {
    data object Success : AccountMutationResult
    data object Unreachable : AccountMutationResult
    data class Failed(val message: String) : AccountMutationResult
}
