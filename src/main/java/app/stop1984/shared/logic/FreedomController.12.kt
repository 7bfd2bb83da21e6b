/*
 * Switches a VPN from a temporary profile to a managed one and tracks the attempt as a staged
 * handover record. The managed profile is started only after it is found by its URI and passes the
 * injected preflight check. The VPN state is then refreshed and checked. A healthy connection
 * completes the handover and clears all temporary fields. A start failure, an error, an idle
 * result after a check or too many checks moves the handover to the rollback-stopping stage.
 */
package app.stop1984.shared.logic

import app.stop1984.core.profile.Profile
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState

class FreedomController(
    private val vpnController: VpnController,
    private val repository: FreedomRepository,
    managedProfilePreflight: (Profile) -> String?
) {
    private val managedProfilePreflight: (Profile) -> String? = managedProfilePreflight
    private var temporaryAccess: FreedomTemporaryAccess? = null
    private var temporaryProfile: Profile? = null
    private var managedProfilesByUri: Map<String, Profile> = emptyMap()
    private var managedHandover: FreedomManagedHandover? = null
    private var temporaryUsageDirty: Boolean = false

    /**
     * Returns without effect when no handover is pending, and a missing or rejected profile fails
     * the handover instead of starting the VPN.
     */
    private suspend fun startManagedForHandover() {
        val handover = managedHandover ?: return
        val managedProfile = managedProfilesByUri[handover.targetProfileUri]
        if (managedProfile == null) {
            failManagedHandover(handover.targetProfileUri, "Управляемый профиль больше недоступен")
            return
        }
        val preflightError = managedProfilePreflight(managedProfile)
        // A null or blank preflight result means the profile passed, and any other text rejects
        // it.
        if (!preflightError.isNullOrBlank()) {
            failManagedHandover(handover.targetProfileUri, "Управляемый профиль не прошёл проверку")
            return
        }
        setSelectedProfile(managedProfile, handover.targetProfileUri, isTemporary = false)
        // Resets the check count so that the new start stage begins at zero.
        saveManagedHandover(handover.copy(stage = ManagedHandoverStage.MANAGED_STARTING, healthChecks = 0))
        when (vpnController.start()) {
            VpnControllerResult.Success -> {
            }
            is VpnControllerResult.Failed -> {
                beginTemporaryRollback()
                return
            }
        }
        // The count is 1 once a start has succeeded and before the single refresh that follows.
        saveManagedHandover(requireNotNull(managedHandover).copy(healthChecks = 1))
        val state = vpnController.refresh()
        applyVpnState(state)
        verifyManagedHandover(state)
    }

    private suspend fun verifyManagedHandover(vpnState: VpnControllerState) {
        val handover = managedHandover ?: return
        if (vpnState.isHealthyConnection()) {
            completeManagedHandover()
            return
        }
        // An idle VPN with no checks recorded yet is started again instead of rolled back.
        if (vpnState.status == VpnConnectionStatus.IDLE && handover.healthChecks == 0) {
            startManagedForHandover()
            return
        }
        if (vpnState.status == VpnConnectionStatus.ERROR || vpnState.status == VpnConnectionStatus.IDLE) {
            beginTemporaryRollback()
            return
        }
        // Any other status counts as one more check: a handover at 28 checks is saved with 29,
        // while one at 29 reaches 30 and rolls back without being saved.
        val updatedHandover = handover.copy(healthChecks = handover.healthChecks + 1)
        // Roll back once 30 checks have passed without a healthy connection.
        if (updatedHandover.healthChecks >= 30) {
            beginTemporaryRollback()
            return
        }
        saveManagedHandover(updatedHandover)
    }

    private suspend fun completeManagedHandover() {
        // Marks the handover done in the repository before the temporary access, profile and usage
        // flag are dropped and the screen state is updated.
        repository.completeManagedHandover()
        temporaryAccess = null
        temporaryProfile = null
        temporaryUsageDirty = false
        managedHandover = null
        update { state -> completedHandoverScreenState(this, state) }
    }

    private suspend fun beginTemporaryRollback() {
        val handover = managedHandover ?: return
        // Stores the rollback-stopping stage with a zeroed count before the VPN is stopped, so the
        // saved stage already shows the rollback.
        saveManagedHandover(
            handover.copy(
                stage = ManagedHandoverStage.ROLLBACK_STOPPING,
                healthChecks = 0
            )
        )
        update { state -> rollbackScreenState(state) }
        stopManagedForRollback(vpnController.refresh())
    }
}
