/*
 * Suspends while the composition's target delivery coordinator builds the rollback offer for the
 * given device id, returned as is.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer

internal suspend fun rollbackTargetOffer(
    phase9Composition: DesktopPhase9Composition,
    phase9DeviceId: String
): WindowsTargetOnlyRollbackOffer? {
    return phase9Composition.targetDeliveryCoordinator.rollbackOffer(phase9DeviceId)
}
