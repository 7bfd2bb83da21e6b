package app.stop1984.shared.logic

import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState

/**
 * Coordinates handing a VPN session over to a managed profile, keeping the handover's progress in
 * managedHandover.
 */
class FreedomController(
    private val vpnController: VpnController
) {
    /**
     * Null means no handover is in progress, and advanceManagedHandover then returns at once; it
     * is written only inside this class.
     */
    internal var managedHandover: FreedomManagedHandover? = null
        private set

    // Moves the managed handover on according to its current stage.
    private suspend fun advanceManagedHandover(managedState: VpnControllerState) {
        val handover = managedHandover ?: return
        when (handover.stage) {
            ManagedHandoverStage.TEMP_STARTING -> verifyManagedHandover(managedState)
            ManagedHandoverStage.MANAGED_RECOVERY -> stopManagedForRollback(managedState)
            ManagedHandoverStage.ROLLBACK_RECOVERY -> verifyTemporaryRollback(managedState)
            ManagedHandoverStage.TEMP_STOPPING -> stopTemporaryForManagedHandover(managedState)
            // The stage is first saved as TEMP_STOPPING, so a later pass resumes at the stopping
            // step instead of repeating this transition.
            ManagedHandoverStage.ROLLBACK_STARTING -> {
                saveManagedHandover(
                    handover.copy(
                        stage = ManagedHandoverStage.TEMP_STOPPING
                    )
                )
                stopTemporaryForManagedHandover(managedState)
            }
            // Terminal stages: nothing more is done.
            ManagedHandoverStage.FAILED,
            ManagedHandoverStage.ROLLED_BACK -> Unit
        }
    }

    private suspend fun stopTemporaryForManagedHandover(temporaryState: VpnControllerState) {
        when (temporaryState.status) {
            // An already idle temporary connection skips the stop call and goes straight to the
            // managed start.
            VpnConnectionStatus.IDLE -> {
                startManagedForHandover()
                return
            }

            // A connection that is already disconnecting is waited on rather than stopped a second
            // time.
            VpnConnectionStatus.DISCONNECTING -> {
                waitForHandoverTransition("Временное подключение не остановилось")
                return
            }

            else -> Unit
        }

        when (vpnController.stop()) {
            VpnControllerResult.Success -> {
                val currentTemporaryState = vpnController.refresh()
                applyVpnState(currentTemporaryState)
                persistTemporaryUsage()
                // If the refreshed status is not yet IDLE, the managed start is skipped; a later
                // TEMP_STOPPING pass reruns this method.
                if (currentTemporaryState.status == VpnConnectionStatus.IDLE) {
                    startManagedForHandover()
                }
            }

            is VpnControllerResult.Failed -> {
                // This throws IllegalStateException if no handover is stored, because failure
                // reporting needs its target profile.
                val handover = requireNotNull(managedHandover)
                failManagedHandover(
                    targetProfileUri = handover.targetProfileUri,
                    message = "Не удалось остановить временное подключение"
                )
            }
        }
    }

}
