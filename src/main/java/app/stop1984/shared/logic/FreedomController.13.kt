/*
 * Rolls a managed VPN handover back to the temporary profile when the managed connection must be
 * abandoned. stopManagedForRollback stops the running tunnel, startTemporaryRollback reselects and
 * restarts the temporary profile, and verifyTemporaryRollback judges each refreshed state.
 * Progress lives in managedHandover, whose stage and healthChecks are saved at each step so a
 * later state resumes the right branch.
 */
package app.stop1984.shared.logic

import app.stop1984.core.profile.Profile
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState

class FreedomController(
    private val vpnController: VpnController,
) {
    /**
     * Rollback proceeds only when both this and temporaryProfile are set.
     */
    private var temporaryAccess: FreedomTemporaryAccess? = null
    private var temporaryProfile: Profile? = null
    internal var managedHandover: FreedomManagedHandover? = null

    private suspend fun stopManagedForRollback(vpnState: VpnControllerState) {
        // An idle tunnel needs no stop, so rollback starts at once; a tunnel already disconnecting
        // is waited on rather than stopped twice.
        when (vpnState.status) {
            VpnConnectionStatus.IDLE -> {
                startTemporaryRollback()
                return
            }
            VpnConnectionStatus.DISCONNECTING -> {
                waitForHandoverTransition("Управляемое подключение не остановилось")
                return
            }
            else -> Unit
        }
        when (vpnController.stop()) {
            VpnControllerResult.Success -> Unit
            is VpnControllerResult.Failed -> {
                // Throws if no handover is recorded, so this path must only run during a handover.
                val handover = requireNotNull(managedHandover)
                failManagedHandover(handover.targetProfileUri, "Не удалось очистить управляемое подключение")
                return
            }
        }
        val stopped = vpnController.refresh()
        applyVpnState(stopped)
        // A tunnel still winding down does not start the rollback here.
        if (stopped.status != VpnConnectionStatus.IDLE) return
        startTemporaryRollback()
    }

    private suspend fun startTemporaryRollback() {
        val handover = managedHandover ?: return
        val temporary = temporaryProfile
        if (temporary == null || temporaryAccess == null || temporaryQuotaExhausted()) {
            failManagedHandover(handover.targetProfileUri, "Временный доступ недоступен для восстановления")
            return
        }
        setSelectedProfile(temporary, null, isTemporary = true)
        // healthChecks is reset to 0 before starting, so an IDLE state seen before the start
        // succeeds triggers a restart.
        saveManagedHandover(handover.copy(stage = ManagedHandoverStage.TEMP_RESTARTING, healthChecks = 0))
        when (vpnController.start()) {
            VpnControllerResult.Success -> Unit
            is VpnControllerResult.Failed -> {
                failManagedHandover(handover.targetProfileUri, "Не удалось восстановить временное подключение")
                return
            }
        }
        // Set to 1 after a successful start, so a later IDLE state fails instead of restarting
        // again.
        saveManagedHandover(requireNotNull(managedHandover).copy(healthChecks = 1))
        val started = vpnController.refresh()
        applyVpnState(started)
        verifyTemporaryRollback(started)
    }

    // Checks the restarted temporary connection; gives up after 30 checks without readiness.
    private suspend fun verifyTemporaryRollback(vpnState: VpnControllerState) {
        val handover = managedHandover ?: return
        if (vpnState.isHealthyConnection()) {
            // Stage FAILED is kept even here because only the temporary link returned, not the
            // managed target.
            saveManagedHandover(handover.copy(stage = ManagedHandoverStage.FAILED))
            update { it.copy(message = "Временное подключение восстановлено") }
            return
        }
        if (vpnState.status == VpnConnectionStatus.IDLE && handover.healthChecks == 0) {
            startTemporaryRollback()
            return
        }
        // For example, healthChecks 28 with a non-ready, non-error state saves 29; the next such
        // state reaches 30 and fails.
        if (vpnState.status != VpnConnectionStatus.ERROR && vpnState.status != VpnConnectionStatus.IDLE) {
            val checks = handover.healthChecks + 1
            if (checks >= 30) {
                failManagedHandover(handover.targetProfileUri, "Временное подключение не подтвердило готовность")
                return
            }
            saveManagedHandover(handover.copy(healthChecks = checks))
            return
        }
        // Reached on ERROR, or on IDLE after a counted check.
        failManagedHandover(handover.targetProfileUri, "Не удалось восстановить временное подключение")
    }
}
