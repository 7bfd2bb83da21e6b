/*
 * Sealed outcome of creating a rollout admission transaction, so a when over it must cover all
 * three cases.
 */
package app.stop1984.core.credential

sealed interface RolloutAdmissionTransactionCreation {
    data class Created(val transaction: RolloutAdmissionTransaction) : RolloutAdmissionTransactionCreation
    /**
     * Has the same shape as Failed, so only the type tells the two apart.
     */
    data class Retryable(val code: String) : RolloutAdmissionTransactionCreation
    data class Failed(val code: String) : RolloutAdmissionTransactionCreation
}
