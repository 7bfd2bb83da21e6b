/*
 * Lists every outcome a Windows target-only delivery step can report as a closed set, so a `when`
 * over it must handle each case. The status-bearing cases all carry a
 * ManagedTargetAuthorityStatus, while the retry and failure cases carry only stage and code
 * strings.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

sealed interface WindowsTargetOnlyDeliveryResult {
    data object Dormant : WindowsTargetOnlyDeliveryResult

    data class WaitingForAdmission(
        val kind: RolloutAdmissionKind,
        val nextAttemptAt: kotlin.time.Instant,
    ) : WindowsTargetOnlyDeliveryResult

    data class Prepared(
        val status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
    ) : WindowsTargetOnlyDeliveryResult

    data class Enforced(
        val status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        val operation: String,
    ) : WindowsTargetOnlyDeliveryResult

    data class RolledBack(
        val status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
    ) : WindowsTargetOnlyDeliveryResult

    data class Recovered(
        val status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
    ) : WindowsTargetOnlyDeliveryResult

    data class Reconciled(
        val status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
    ) : WindowsTargetOnlyDeliveryResult

    /**
     * Differs from Retryable only by the instant it carries.
     */
    data class RetryAt(
        val instant: kotlin.time.Instant,
        val stage: String,
        val code: String,
    ) : WindowsTargetOnlyDeliveryResult

    data class Retryable(
        val stage: String,
        val code: String,
    ) : WindowsTargetOnlyDeliveryResult

    /**
     * Has the same fields as Retryable, so only the type tells the two apart.
     */
    data class Failed(
        val stage: String,
        val code: String,
    ) : WindowsTargetOnlyDeliveryResult
}
