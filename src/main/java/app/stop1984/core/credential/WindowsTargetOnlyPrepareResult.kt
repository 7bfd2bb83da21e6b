/*
 * Lists the outcomes of a target-only prepare: a receipt, an enforced status, reconciliation, or
 * retry and failure cases that carry codes.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

sealed interface WindowsTargetOnlyPrepareResult {
    data class Prepared(val receipt: TargetOnlyPrepareReceipt) : WindowsTargetOnlyPrepareResult

    data class Enforced(val status: IpcV3ResponseData.ManagedTargetAuthorityStatus) :
        WindowsTargetOnlyPrepareResult

    data object NeedsReconciliation : WindowsTargetOnlyPrepareResult

    data class RetrySoon(val code: String) : WindowsTargetOnlyPrepareResult

    /**
     * Retryable and Failed hold the same stage and code fields, so only the type tells them apart.
     */
    data class Retryable(val stage: String, val code: String) : WindowsTargetOnlyPrepareResult

    data class Failed(val stage: String, val code: String) : WindowsTargetOnlyPrepareResult
}
