/*
 * Passes the confirmed rollback offer to phase9Composition's targetDeliveryCoordinator and returns
 * the delivery result it gives back, adding no logic of its own.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.WindowsTargetOnlyDeliveryResult
import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer

internal class DesktopFreedomRollbackRequest(
    private val phase9Composition: DesktopPhase9Composition,
    private val confirmation: WindowsTargetOnlyRollbackOffer,
) {
    suspend operator fun invoke(): WindowsTargetOnlyDeliveryResult =
        phase9Composition.targetDeliveryCoordinator.requestRollback(confirmation)
}
