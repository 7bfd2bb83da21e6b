/*
 * Keeps one mutable screen state that tracks account linking, a temporary-access VPN profile and
 * device linking, and changes it through update and setMessage. startDeviceLink asks the account
 * API for a Telegram link and turns the answer into an effect. openTemporaryTelegram first calls
 * connectTemporaryAccess, then opens the bot or starts a device link. connectTemporaryAccess loads
 * temporary access when it is missing and checks the quota and profile choice. It then matches the
 * VPN status, stops a tunnel in ERROR and starts it if needed. logout calls the API only when an
 * id or token exists.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.AccountDeviceRequest
import app.stop1984.core.account.AccountMutationResult
import app.stop1984.core.account.DeviceLinkStartRequest
import app.stop1984.core.account.DeviceLinkStartResult
import app.stop1984.core.credential.WindowsTargetOnlySyncAuthority
import app.stop1984.core.credential.WindowsTargetOnlySyncAuthorityResult
import app.stop1984.core.credential.WindowsTargetOnlySyncSnapshot
import app.stop1984.core.profile.Profile
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomScreenState

class FreedomController(
    private val accountApi: AccountApi,
    private val vpnController: VpnController,
    private val deviceMetadataProvider: DeviceMetadataProvider,
    private val telegramBotUrl: String,
    private val targetOnlySyncAuthority: WindowsTargetOnlySyncAuthority? = null,
) {
    @Volatile
    private var accountUserId: Long? = null
    private var accountToken: String? = null
    private var lifelineChecked: Boolean = false
    private var temporaryAccess: FreedomTemporaryAccess? = null
    private var temporaryProfile: Profile? = null
    private val deviceId: String
    private var state: FreedomScreenState

    // True when there is no authority or its current snapshot is still the given one.
    private suspend fun authorityStillCurrent(initial: WindowsTargetOnlySyncSnapshot?): Boolean {
        // With no authority there is no snapshot to compare, so the state always counts as
        // current.
        val authority = targetOnlySyncAuthority ?: return true
        val current = authority.current()
        // Any result other than Success counts as stale; otherwise the snapshot must equal the
        // initial one by ==.
        return current is WindowsTargetOnlySyncAuthorityResult.Success &&
            current.snapshot == initial
    }

    suspend fun startDeviceLink(): FreedomControllerEffect {
        val metadata = deviceMetadataProvider.getDeviceMetadata()
        // The fixed deviceId is sent with the type and model fetched fresh on each call.
        return when (val result = accountApi.startDeviceLink(
            DeviceLinkStartRequest(
                deviceId = deviceId,
                deviceType = metadata.type,
                deviceModel = metadata.model,
            ),
        )) {
            is DeviceLinkStartResult.Success ->
                FreedomControllerEffect.OpenExternalUrl(result.telegramUrl)

            // Unreachable carries no text, so a fixed message is used.
            DeviceLinkStartResult.Unreachable ->
                message("Не удалось открыть привязку")

            is DeviceLinkStartResult.Failed ->
                message(result.message)
        }
    }

    suspend fun openTemporaryTelegram(): FreedomControllerEffect {
        val connected = connectTemporaryAccess()
        // Prefers the lastError left by the failed connect attempt, with a generic message when
        // that is blank.
        if (!connected) return message(state.lastError.ifBlank { "Временный доступ недоступен" })
        // A loaded account opens the bot URL directly; otherwise the effect comes from
        // startDeviceLink.
        return if (state.account is FreedomAccountState.Loaded) {
            FreedomControllerEffect.OpenExternalUrl(telegramBotUrl)
        } else {
            startDeviceLink()
        }
    }

    suspend fun connectTemporaryAccess(): Boolean {
        // If either value is missing, lifelineChecked is reset before ensureTemporaryAccess runs
        // with autoConnect false.
        if (temporaryProfile == null || temporaryAccess == null) {
            lifelineChecked = false
            ensureTemporaryAccess(autoConnect = false)
        }
        // Only the profile is checked again here, so a missing temporaryAccess alone does not stop
        // the flow.
        if (temporaryProfile == null) {
            setMessage("Временный доступ недоступен")
            return false
        }
        if (temporaryQuotaExhausted()) {
            setMessage("Лимит временного доступа исчерпан")
            return false
        }
        if (!selectTemporaryAccessForInactiveManagedProfiles()) {
            setMessage(state.lastError.ifBlank { "Не удалось переключить профиль" })
            return false
        }
        updateTemporaryState(true)
        val currentVpn = vpnController.refresh()
        // For example, DISCONNECTED gives true, while CONNECTED or CONNECTING gives false and the
        // tunnel is left as it is.
        val shouldStart =
            currentVpn.status != VpnConnectionStatus.CONNECTED &&
                currentVpn.status != VpnConnectionStatus.CONNECTING
        applyVpnState(currentVpn, temporaryProvisioning = shouldStart)
        // An ERROR tunnel is stopped first; a failed stop ends the call, and otherwise the fresh
        // status is applied as provisioning.
        if (currentVpn.status == VpnConnectionStatus.ERROR) {
            val stop = vpnController.stop()
            if (stop is VpnControllerResult.Failed) {
                update { stopFailedState(stop, fallback = this) }
                return false
            }
            applyVpnState(vpnController.refresh(), temporaryProvisioning = true)
        }
        // Reads state instead of currentVpn, so the status refreshed after a stop decides whether
        // start is needed.
        if (state.connectionStatus == VpnConnectionStatus.CONNECTED ||
            state.connectionStatus == VpnConnectionStatus.CONNECTING
        ) {
            return true
        }
        // The connecting state is set before start, so it shows while start is still running.
        update { connectingState(fallback = this) }
        when (val start = vpnController.start()) {
            VpnControllerResult.Success -> {
                refreshVpn()
                return true
            }

            is VpnControllerResult.Failed -> {
                update { refreshFailedState(start, fallback = this) }
                return false
            }
        }
    }

    suspend fun logout() {
        val userId = accountUserId
        // With neither id nor token, no request is made and the state goes straight to signed out.
        if (userId == null && accountToken == null) {
            update { signedOutState(fallback = this) }
            return
        }
        when (val result = accountApi.logout(AccountDeviceRequest(deviceId, userId, accountToken))) {
            AccountMutationResult.Success -> {
                // Stored credentials are cleared only on Success; Unreachable and Failed keep
                // them, so logout can be tried again.
                clearStoredAccount()
                update { accountClearedState(fallback = this) }
            }

            AccountMutationResult.Unreachable ->
                update { unreachableState(fallback = this) }

            is AccountMutationResult.Failed ->
                update { logoutFailedState(result, fallback = this) }
        }
    }
}
