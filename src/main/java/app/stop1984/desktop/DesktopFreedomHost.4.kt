/*
 * Connects desktop user actions to the shared onboarding and VPN controllers. Onboarding actions
 * go to the matching OnboardingController calls, and Telegram links and pairing codes are handled
 * through callbacks passed in by the caller. During pairing, a temporary VPN connection is started
 * only if onboarding asked for one and it is not already up or coming up. The disconnect helper
 * reads the status again after its request, so callers see the result.
 */
package app.stop1984.desktop

import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.OnboardingController
import app.stop1984.shared.logic.OnboardingStage
import app.stop1984.shared.logic.OnboardingState
import app.stop1984.shared.ui.OnboardingAction
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.sync.Mutex

// Refreshes the status, disconnects if still needed, then refreshes again.
private suspend fun disconnectVpnToIdleRefreshAndStopIfNeeded(
    refresh: suspend () -> Unit,
    status: () -> VpnConnectionStatus,
    requestDisconnect: suspend () -> Unit,
) {
    // Refreshing first makes the disconnect decision use the current status, not a stale one.
    refresh()
    if (!shouldRequestDisconnect(status())) return
    requestDisconnect()
    refresh()
}

/**
 * The clipboard owner is null, so nothing is notified when other content replaces this text.
 */
private val copyPublicPairingText: (String) -> Unit = { text ->
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

/**
 * Updates use the same disconnect path as other lifecycle events, and this returns that call's
 * Boolean unchanged.
 */
private suspend fun disconnectForUpdate(
    controller: FreedomController,
    controllerMutex: Mutex,
): Boolean = disconnectForLifecycle(controller, controllerMutex)

// Starts the temporary VPN connection while pairing, unless it is already up or coming up.
private suspend fun ensurePairingTemporaryConnection(
    onboardingState: OnboardingState,
    controller: FreedomController,
) {
    val freedomState = controller.state
    // All five conditions must hold. For example, a requested pairing whose status is CONNECTING
    // returns early, so no second connect call is made.
    val needsTemporaryConnection = onboardingState.temporaryAccessRequested &&
        onboardingState.pairing != null &&
        freedomState.temporaryAccess.available &&
        freedomState.connectionStatus != VpnConnectionStatus.CONNECTED &&
        freedomState.connectionStatus != VpnConnectionStatus.CONNECTING
    if (!needsTemporaryConnection) return
    controller.connectTemporaryAccess()
}

private suspend fun handleOnboardingAction(
    action: OnboardingAction,
    onboardingController: OnboardingController,
    openUrl: (String) -> Unit,
    copyText: (String) -> Unit,
) {
    when (action) {
        OnboardingAction.UseTemporaryAccess -> onboardingController.prepare()
        OnboardingAction.StartPairing -> onboardingController.startPairing()
        OnboardingAction.StartQrPairing -> {
            // QR pairing keeps the temporary route if the user chose temporary access earlier.
            // Telegram pairing passes false instead of true.
            if (onboardingController.state.temporaryAccessRequested) {
                onboardingController.startPairingWithTemporary(true)
            } else {
                onboardingController.startPairingDirect(true)
            }
        }
        OnboardingAction.StartTelegramPairing -> {
            onboardingController.startPairingDirect(false)
            // State is read after startPairingDirect returns. If there is no pairing or URL,
            // nothing opens.
            onboardingController.state.pairing?.telegramUrl?.let { openUrl(it) }
        }
        OnboardingAction.OpenTelegram -> {
            // From TEMP_READY, pairing starts first so the pairing's own Telegram URL can be
            // opened. Without one, the general bot URL is used.
            if (onboardingController.state.stage == OnboardingStage.TEMP_READY) {
                onboardingController.startPairing()
            }
            openUrl(onboardingController.state.pairing?.telegramUrl ?: desktopTelegramBotUrl())
        }
        OnboardingAction.CopyCode -> {
            // Copy actions do nothing when there is no pairing or the field is missing.
            onboardingController.state.pairing?.shortCode?.let { copyText(it) }
        }
        OnboardingAction.CopyLink -> {
            onboardingController.state.pairing?.qrPayload?.let { copyText(it) }
        }
        OnboardingAction.Refresh -> onboardingController.refreshPairing()
        OnboardingAction.Cancel -> onboardingController.cancel()
        OnboardingAction.Retry -> onboardingController.retry()
        OnboardingAction.Continue -> onboardingController.continueWithCurrentAccess()
    }
}
