/*
 * Bundles the Windows credential collaborators used together for enrollment and target-only
 * delivery: the enrollment step, the delivery and sync coordinators, both brokers, the
 * orchestration mutex and the installation reset. As a data class it adds only generated equality,
 * copy and component functions.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.BrokerWindowsTargetOnlySyncAuthority
import app.stop1984.core.credential.WindowsInstallationResetCoordinator
import app.stop1984.core.credential.WindowsTargetOnlyDeliveryCoordinator
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex

internal data class DesktopPhase9Composition(
    val enrollmentCoordinator: DesktopPhase9EnrollmentAdvance,
    val targetDeliveryCoordinator: WindowsTargetOnlyDeliveryCoordinator,
    val targetSyncAuthority: BrokerWindowsTargetOnlySyncAuthority,
    val keyBroker: DesktopCredentialKeyBroker,
    val targetBroker: DesktopManagedTransitionBroker,
    val orchestrationMutex: WindowsTargetOnlyOrchestrationMutex,
    val installationReset: WindowsInstallationResetCoordinator,
)
