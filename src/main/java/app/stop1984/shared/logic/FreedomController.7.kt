/*
 * Runs VPN start and stop requests from a screen and folds their results into a single
 * FreedomScreenState that changes only through update { ... normalized() }. A toggle first marks
 * the state busy with a pending action, then awaits the VpnController. On failure it records the
 * error, and on success it reconciles through refreshVpn. refreshVpn also persists temporary usage
 * and either advances a managed handover or enforces the temporary traffic boundary. When a
 * handover has failed, retryManagedHandover may switch its target to the best-ranked managed
 * profile, keyed by URI, before resuming it.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.profile.Profile
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState
import app.stop1984.shared.ui.FreedomScreenState

class FreedomController(private val vpnController: VpnController,
                        internal val repository: FreedomRepository) {
    private var selectedProfileIsTemporary: Boolean = false
    private var temporaryAccess: FreedomTemporaryAccess? = null
    private var temporaryProfile: Profile? = null
    private var managedProfileSources: List<SyncedProfile> = emptyList()
    private var managedProfilesByUri: Map<String, Profile> = emptyMap()
    /**
     * Non-null while a managed handover is in progress, and refreshVpn branches on it.
     */
    internal var managedHandover: FreedomManagedHandover? = null
    private var state: FreedomScreenState = FreedomScreenState()

    suspend fun primaryToggle() {
        // An errored connection is torn down like an active one.
        val shouldStop = state.connectionStatus == VpnConnectionStatus.CONNECTED ||
            state.connectionStatus == VpnConnectionStatus.CONNECTING ||
            state.connectionStatus == VpnConnectionStatus.ERROR
        // Only a start request is blocked by exhausted quota, and then the VpnController is never
        // called; the state moves to freedom mode with no pending action.
        if (!shouldStop && selectedProfileIsTemporary && temporaryQuotaExhausted()) {
            update {
                it.copy(
                    freedomMode = true,
                    defaultMode = false,
                    hasPendingAction = false,
                    pendingAction = null
                ).normalized()
            }
            return
        }
        // Busy state is shown before the controller call. A stop keeps any existing error, while a
        // start clears it.
        update {
            it.copy(
                isBusy = true,
                connectionStatus = if (shouldStop) {
                    VpnConnectionStatus.DISCONNECTING
                } else {
                    VpnConnectionStatus.CONNECTING
                },
                noticeMessage = null,
                error = if (shouldStop) it.error else null,
                pendingAction = if (shouldStop) {
                    PendingFreedomAction.Disconnect
                } else {
                    PendingFreedomAction.Connect
                },
                retryAction = null
            ).normalized()
        }
        val result = if (shouldStop) {
            vpnController.stop()
        } else {
            vpnController.start()
        }
        // A failure returns before refreshVpn, so the status is not re-read, and the result's
        // retryAction is stored for the user.
        if (result is VpnControllerResult.Failed) {
            update {
                it.copy(
                    isBusy = false,
                    error = result.message,
                    pendingAction = null,
                    retryAction = result.retryAction
                ).normalized()
            }
            return
        }
        refreshVpn()
    }

    /**
     * Usage is persisted only after the fresh VPN state has been applied.
     */
    suspend fun refreshVpn() {
        val vpnState = vpnController.refresh()
        applyVpnState(vpnState)
        persistTemporaryUsage()
        if (managedHandover != null) {
            advanceManagedHandover(vpnState)
            // While a handover is active, the temporary boundary is enforced only once it has
            // FAILED on a temporary selection.
            if (managedHandover?.stage == ManagedHandoverStage.FAILED &&
                selectedProfileIsTemporary
            ) {
                enforceTemporaryTrafficBoundary()
            }
        } else {
            enforceTemporaryTrafficBoundary()
        }
    }

    suspend fun retryManagedHandover() {
        val handover = managedHandover?.takeIf {
            it.stage == ManagedHandoverStage.FAILED
        } ?: return
        // Prefer the managed profile whose tunnel type ranks best.
        val currentHealth = managedProfilesByUri.minByOrNull {
            managedHandoverPriority(it.value.tunnelType)
        }
        // Changing the target resets attempts to 0 and saves both the managed profiles and the
        // handover before retrying.
        val observedHandover = if (
            currentHealth != null &&
                currentHealth.key != handover.targetProfileUri
        ) {
            repository.saveManagedProfiles(managedProfileSources, currentHealth.key)
            handover.copy(
                targetProfileUri = currentHealth.key,
                attempts = 0
            ).also { observedHandover ->
                saveManagedHandover(observedHandover)
            }
        } else {
            handover
        }
        val targetProfile = managedProfilesByUri[observedHandover.targetProfileUri]
        // Without a resolvable target or temporary access data, the retry only clears the busy and
        // pending flags.
        if (targetProfile == null ||
            temporaryAccess == null ||
            temporaryProfile == null
        ) {
            update { it.copy(isBusy = false, pendingAction = null).normalized() }
            return
        }
        beginOrResumeManagedHandover(
            targetProfileUri = observedHandover.targetProfileUri,
            targetProfile = targetProfile,
            explicitRetry = true
        )
    }

}
