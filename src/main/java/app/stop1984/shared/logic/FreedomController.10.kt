/*
 * Drives the VPN through two flows: a one-time auto-connect for a temporary access grant, and a
 * staged switch (handover) to a managed profile. Both flows keep their current record in memory
 * and save it to the repository. Each flow refreshes the VPN status and feeds it to applyVpnState
 * before acting on it.
 */
package app.stop1984.shared.logic

import app.stop1984.core.profile.Profile
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult

class FreedomController(
    private val repository: FreedomRepository,
    private val vpnController: VpnController,
    private val managedProfilePreflight: (Profile) -> String?,
) {
    private var temporaryAccess: FreedomTemporaryAccess? = null
    private var managedHandover: FreedomManagedHandover? = null

    /**
     * Runs at most once per grant; nothing happens without a grant or after the consumed flag is
     * set.
     */
    private suspend fun consumeTemporaryAutoConnect() {
        val access = temporaryAccess ?: return
        if (access.autoConnectConsumed) return

        // Exhausted quota returns before marking, so the grant stays unconsumed.
        if (temporaryQuotaExhausted()) {
            update { it.copy(vpnStatusMessage = "На этом устройстве использован доступный трафик") }
            return
        }

        // The flag is saved before starting the VPN, so a failed start is not retried
        // automatically.
        val marked = access.copy(autoConnectConsumed = true)
        temporaryAccess = marked
        repository.saveTemporaryAccess(marked)
        updateTemporaryState(provisioning = true)

        val status = vpnController.refresh()
        // When the VPN is already connected or connecting, start is skipped and provisioning is
        // reported as false.
        val alreadyRunning = status.status == VpnConnectionStatus.CONNECTED ||
            status.status == VpnConnectionStatus.CONNECTING
        applyVpnState(status, temporaryProvisioning = !alreadyRunning)
        if (alreadyRunning) return

        update { it.copy(vpnStatusMessage = "Подключаем доступную конфигурацию", vpnTransition = VpnTransition.START) }
        when (val result = vpnController.start()) {
            VpnControllerResult.Success -> {
                refreshVpn()
            }

            is VpnControllerResult.Failed -> {
                update {
                    it.copy(
                        temporaryProvisioning = false,
                        vpnError = result.message,
                        vpnTransition = VpnTransition.NONE,
                    )
                }
            }
        }
    }

    private suspend fun beginOrResumeManagedHandover(
        targetProfileUri: String,
        targetProfile: Profile,
        explicitRetry: Boolean = false,
    ) {
        var current = managedHandover
        // A failed handover only republishes its state until explicitRetry is passed.
        if (current?.stage == ManagedHandoverStage.FAILED && !explicitRetry) {
            updateManagedHandoverState()
            return
        }
        // Stages already in the middle of a switch skip the preflight and are only resumed.
        if (current?.stage !in setOf(
                ManagedHandoverStage.ROLLBACK_STOPPING,
                ManagedHandoverStage.TEMP_RESTARTING,
                ManagedHandoverStage.MANAGED_STARTING,
            )
        ) {
            val preflightError = managedProfilePreflight(targetProfile)?.takeIf(String::isNotBlank)
            if (preflightError != null) {
                // A preflight failure while in TEMP_STOPPING rolls back to temporary access
                // instead of marking the handover failed.
                if (current?.stage == ManagedHandoverStage.TEMP_STOPPING) {
                    beginTemporaryRollback()
                    return
                }
                failManagedHandover(targetProfileUri, "Управляемый профиль не прошёл проверку")
                return
            }

            // For example, an explicit retry for the same URI resets the stage to PREPARED.
            val needsStart = current == null ||
                current.targetProfileUri != targetProfileUri ||
                explicitRetry
            if (needsStart) {
                current = FreedomManagedHandover(targetProfileUri, ManagedHandoverStage.PREPARED)
                saveManagedHandover(current)
            }

            val status = vpnController.refresh()
            applyVpnState(status)
            persistTemporaryUsage()
            advanceManagedHandover(status)
            return
        }
        // Resumed stages skip preflight and usage persistence and only advance on fresh status.
        val status = vpnController.refresh()
        applyVpnState(status)
        advanceManagedHandover(status)
    }

}
