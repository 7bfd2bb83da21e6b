/*
 * Keeps a screen state in step with a VPN controller and a repository while the user moves between
 * a temporary-access profile and managed profiles. A managed handover advances through stages, and
 * each stage change is saved both in memory and in the repository before the screen status is
 * recomputed. Traffic on the temporary profile is counted per VPN session into a monthly total,
 * then saved only when it has changed. Once the quota runs out, or traffic can no longer be
 * counted, the boundary check stops the tunnel and reports the reason.
 */
package app.stop1984.shared.logic

import app.stop1984.core.profile.DeviceBindingCheck
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.profile.checkDeviceBinding
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState
import app.stop1984.shared.ui.FreedomManagedHandoverStatus
import app.stop1984.shared.ui.FreedomScreenState
import app.stop1984.shared.ui.FreedomTemporaryAccessState

class FreedomController(
    private val vpnController: VpnController,
    internal val repository: FreedomRepository,
    private val trafficMonthProvider: () -> String,
    private val isManagedProfileSupported: (Profile) -> Boolean,
) {
    private var state = FreedomScreenState()
    private val deviceId = defaultDeviceIdentifier()
    private var temporaryProfile: Profile? = null
    /**
     * True while the temporary profile is the selected one; only then is traffic counted and the
     * boundary enforced.
     */
    private var selectedProfileIsTemporary = false
    /**
     * In-memory copy of the saved handover; saveManagedHandover keeps it and the repository in
     * step.
     */
    private var managedHandover: FreedomManagedHandover? = null
    private var temporaryAccess: FreedomTemporaryAccess? = null
    /**
     * Set when temporaryAccess differs from what was last saved, and cleared once
     * persistTemporaryUsage writes it.
     */
    private var temporaryUsageDirty = false
    /**
     * Read by enforceTemporaryTrafficBoundary, together with the next field, to tell a connected
     * engine that reports no traffic data.
     */
    private var lastVpnActiveEngine: String = ""
    private var lastVpnTrafficAvailable: Boolean = false

    /**
     * Puts the temporary profile back if it was selected, then records the FAILED stage and shows
     * the message.
     */
    private suspend fun failManagedHandover(
        targetProfileUri: String?,
        message: String,
    ) {
        temporaryProfile?.takeIf { selectedProfileIsTemporary }?.let { profile ->
            setSelectedProfile(profile, sourceUri = null, isTemporary = true)
        }
        val failed = FreedomManagedHandover(
            targetProfileUri = targetProfileUri,
            stage = ManagedHandoverStage.FAILED,
        )
        saveManagedHandover(failed)
        update {
            it.copy(
                managedHandoverStatus = FreedomManagedHandoverStatus.FAILED,
                status = message,
            )
        }
    }

    /**
     * Counts one more health check for the active handover and gives up at the limit: stored
     * healthChecks 29 gives attempts 30, which reaches 30 and fails. It does nothing when no
     * handover exists.
     */
    private suspend fun waitForHandoverTransition(timeoutMessage: String) {
        val handover = managedHandover ?: return
        val attempts = handover.healthChecks + 1
        if (attempts >= MAX_MANAGED_HANDOVER_HEALTH_CHECKS) {
            failManagedHandover(handover.targetProfileUri, timeoutMessage)
            return
        }
        saveManagedHandover(handover.copy(healthChecks = attempts))
    }

    private suspend fun saveManagedHandover(handover: FreedomManagedHandover) {
        // Memory is set first so that updateManagedHandoverState reads the new stage.
        managedHandover = handover
        repository.saveManagedHandover(handover)
        updateManagedHandoverState()
    }

    private fun updateManagedHandoverState() {
        val status = when (managedHandover?.stage) {
            null -> FreedomManagedHandoverStatus.NONE
            ManagedHandoverStage.PREPARING -> FreedomManagedHandoverStatus.PREPARING
            ManagedHandoverStage.SWITCHING -> FreedomManagedHandoverStatus.SWITCHING
            ManagedHandoverStage.VERIFYING -> FreedomManagedHandoverStatus.VERIFYING
            ManagedHandoverStage.RESTORING_TEMPORARY ->
                FreedomManagedHandoverStatus.RESTORING_TEMPORARY
            ManagedHandoverStage.FAILED -> FreedomManagedHandoverStatus.FAILED
            // The remaining stage is shown as a return to temporary access as well.
            else -> FreedomManagedHandoverStatus.RESTORING_TEMPORARY
        }
        update {
            it.copy(managedHandoverStatus = status)
        }
    }

    /**
     * Both the support check and an accepted binding to this device are required.
     */
    private fun isLaunchableManagedProfile(profile: Profile): Boolean =
        isManagedProfileSupported(profile) &&
            profile.checkDeviceBinding(deviceId) == DeviceBindingCheck.Accepted

    /**
     * Returns false only when stopping the managed connection fails; every other path ends with a
     * profile selected.
     */
    private suspend fun selectTemporaryAccessForInactiveManagedProfiles(): Boolean {
        val temporary = temporaryProfile
        // With no temporary profile, the selection is cleared as non-temporary; if the temporary
        // profile is already selected, it is simply reselected.
        if (temporary == null || selectedProfileIsTemporary) {
            setSelectedProfile(temporary, sourceUri = null, isTemporary = temporary != null)
            return true
        }

        // Fresh VPN state is applied before deciding whether a stop is needed.
        val currentVpn = vpnController.refresh().also(::applyVpnState)
        if (!currentVpn.status.isActiveOrError()) {
            setSelectedProfile(temporary, sourceUri = null, isTemporary = true)
            return true
        }

        return when (val stopResult = vpnController.stop()) {
            is VpnControllerResult.Failed -> {
                update {
                    it.copy(
                        status = "Не удалось отключить managed-подключение перед тестом временного доступа",
                        errorCode = stopResult.error.code,
                    )
                }
                false
            }
            else -> {
                // The VPN state is refreshed after the stop so that the screen reflects it before
                // the temporary profile is selected.
                refreshVpn()
                setSelectedProfile(temporary, sourceUri = null, isTemporary = true)
                true
            }
        }
    }

    private fun updateTemporaryState(isProvisioning: Boolean) {
        update {
            it.copy(temporaryAccessState = temporaryUiState(isProvisioning))
        }
    }

    private fun temporaryUiState(isProvisioning: Boolean): FreedomTemporaryAccessState =
        FreedomTemporaryAccessState(
            isActive = temporaryAccess != null,
            isProvisioning = isProvisioning,
            autoConnectConsumed = temporaryAccess?.autoConnectConsumed == true,
            trafficUsedBytes = temporaryAccess?.trafficUsedBytes ?: 0L,
        )

    private fun normalizeTrafficMonth(access: FreedomTemporaryAccess): FreedomTemporaryAccess {
        val month = trafficMonthProvider().trim()
        // A blank month from the provider never resets the count.
        if (month.isBlank() || access.trafficMonth == month) return access
        // A new month starts the traffic count from zero.
        return access.copy(
            trafficMonth = month,
            trafficUsedBytes = 0L,
            trafficSessionId = null,
            trafficSessionBytes = 0L,
        )
    }

    /**
     * Adds only the growth of the current session's cumulative rx+tx. Example: stored session 7 at
     * 1000 bytes, then rx 800 and tx 500 in session 7 gives 1300, so 300 is added. A new session
     * id counts its whole cumulative, and a counter that drops adds 0.
     */
    private fun recordTemporaryTraffic(vpnState: app.stop1984.core.vpn.VpnControllerState) {
        val current = temporaryAccess ?: return
        val base = normalizeTrafficMonth(current)
        // Ids of zero or below are treated as missing, so nothing is counted.
        val sessionId = vpnState.trafficSessionId?.takeIf { it > 0L }
        val updated = if (selectedProfileIsTemporary && vpnState.trafficAvailable && sessionId != null) {
            val cumulative = vpnState.rxBytes.coerceAtLeast(0L)
                .saturatingAdd(vpnState.txBytes.coerceAtLeast(0L))
            val previous = if (base.trafficSessionId == sessionId) base.trafficSessionBytes else 0L
            val increment = (cumulative - previous).coerceAtLeast(0L)
            base.copy(
                trafficUsedBytes = base.trafficUsedBytes.saturatingAdd(increment),
                trafficSessionId = sessionId,
                trafficSessionBytes = cumulative,
            )
        } else {
            base
        }
        // The month reset alone can also mark usage dirty, even when no traffic is counted.
        if (updated != temporaryAccess) {
            temporaryAccess = updated
            temporaryUsageDirty = true
        }
    }

    private suspend fun persistTemporaryUsage() {
        if (!temporaryUsageDirty) return
        repository.saveTemporaryAccess(temporaryAccess)
        temporaryUsageDirty = false
    }

    /**
     * Acts only while the temporary profile is CONNECTED or CONNECTING. Traffic counts as
     * unavailable only when it is CONNECTED with a named engine that reports no traffic data.
     */
    private suspend fun enforceTemporaryTrafficBoundary() {
        if (!selectedProfileIsTemporary ||
            (state.connectionStatus != app.stop1984.core.vpn.VpnConnectionStatus.CONNECTED &&
                state.connectionStatus != app.stop1984.core.vpn.VpnConnectionStatus.CONNECTING)
        ) {
            return
        }
        val trafficUnavailable = state.connectionStatus ==
                app.stop1984.core.vpn.VpnConnectionStatus.CONNECTED &&
            lastVpnActiveEngine.isNotBlank() &&
            !lastVpnTrafficAvailable
        val quotaExhausted = temporaryQuotaExhausted()
        if (!trafficUnavailable && !quotaExhausted) return
        val stopResult = vpnController.stop()
        applyVpnState(vpnController.refresh())
        // Usage is saved after the stopped state is applied, so the last counted bytes are
        // written.
        persistTemporaryUsage()
        // When both conditions hold, quota exhaustion is the message shown.
        val message = if (quotaExhausted) {
            "Лимит временного доступа исчерпан"
        } else {
            "Учёт временного трафика недоступен"
        }
        update {
            it.copy(
                status = message,
                errorCode = (stopResult as? VpnControllerResult.Failed)?.error?.code,
            )
        }
    }

    private companion object {
        const val MAX_MANAGED_HANDOVER_HEALTH_CHECKS = 30

        /**
         * Orders tunnel types from NAIVE at 0 through SSH at 3; every other type gets 4.
         */
        fun managedHandoverPriority(tunnelType: TunnelType): Int =
            when (tunnelType) {
                TunnelType.NAIVE -> 0
                TunnelType.TRUSTTUNNEL -> 1
                TunnelType.VLESS -> 2
                TunnelType.SSH -> 3
                else -> 4
            }

        /**
         * Healthy requires all three: CONNECTED, a named engine, and available traffic data.
         */
        fun VpnControllerState.isHealthyConnection(): Boolean =
            status == VpnConnectionStatus.CONNECTED &&
                activeEngine.isNotBlank() &&
                trafficAvailable
    }
}
