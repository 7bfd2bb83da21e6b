/*
 * Lists every outcome a managed transition can report, each case carrying only the data its branch
 * needs. Because the interface is sealed, a `when` over it can be exhaustive without an else
 * branch, so adding a case makes every such `when` update.
 */
package app.stop1984.core.credential

sealed interface WindowsManagedTransitionResult {
    data class Legacy(val connections: List<ManagedConnectionPreview>) : WindowsManagedTransitionResult
    /**
     * The delay is a whole number of seconds.
     */
    data class AwaitingOwner(val telegramUrl: String, val pollAfterSeconds: Int) : WindowsManagedTransitionResult
    data class EnrollmentTerminal(val state: String) : WindowsManagedTransitionResult
    data class Enrolled(val keyId: String) : WindowsManagedTransitionResult
    data class Prepared(val connections: List<ManagedConnectionPreview>) : WindowsManagedTransitionResult
    data class Enforced(val connections: List<ManagedConnectionPreview>) : WindowsManagedTransitionResult
    data class RolledBack(val transitionId: String) : WindowsManagedTransitionResult
    data class RetryAt(val code: String) : WindowsManagedTransitionResult
    /**
     * Retryable and Failed carry the same fields, so only the type tells callers apart.
     */
    data class Retryable(val stage: String, val code: String) : WindowsManagedTransitionResult
    data class Failed(val stage: String, val code: String) : WindowsManagedTransitionResult
}
