/*
 * Outcomes of a target-only connect attempt: legacy use allowed, connected with the authority
 * status and an optional delivery result, or a failure marked retryable or not, each failure with
 * a code.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

sealed interface WindowsTargetOnlyConnectResult {
    data object LegacyAllowed : WindowsTargetOnlyConnectResult

    data class Connected(
        val status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        val deliveryResult: WindowsTargetOnlyDeliveryResult?,
    ) : WindowsTargetOnlyConnectResult

    data class Retryable(val code: String) : WindowsTargetOnlyConnectResult
    data class Failed(val code: String) : WindowsTargetOnlyConnectResult
}
