/*
 * Connects the freedom screen's buttons and callbacks to the Compose state holders and controllers
 * that drive the desktop UI. Quick navigation and routing edits run directly on the caller's
 * thread and write MutableState holders. Controller, onboarding, update and rollback work is
 * launched in the given coroutine scope, and each launch is handed the shared mutex for its
 * controller. Settings navigation depends on three holders working together: the requested split
 * mode, the returns-to-settings flag and the settings route. A routing change is saved through the
 * onRoutingPolicyChange callback, and a false result from it means the save failed.
 */
package app.stop1984.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.stop1984.core.credential.InstallationResetPhase
import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.ManagedProfileRoutingSettings
import app.stop1984.shared.logic.OnboardingController
import app.stop1984.shared.ui.FreedomAction
import app.stop1984.shared.ui.FreedomUpdateState
import app.stop1984.shared.ui.FreedomUpdateStatus
import app.stop1984.shared.ui.OnboardingAction
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// The functions here handle the actions, callbacks and composable buttons of the
// freedom screen: routing changes, update flow, rollback confirmation and reset.
// Helpers used here and declared elsewhere in this file:
//   fun openExternalUrl(url: String): Boolean
//   fun readScreenState(state: MutableState<FreedomScreenState>): FreedomScreenState
//   fun setRollbackConfirmation(rollbackConfirmation: MutableState<WindowsTargetOnlyRollbackOffer?>, offer: WindowsTargetOnlyRollbackOffer?)
//   fun readFocusSignal(focusSignal: MutableState<Int>): Int
//   fun writeFocusSignal(focusSignal: MutableState<Int>, i: Int)
//   fun readUpdateState(updateState: MutableState<FreedomUpdateState>): FreedomUpdateState
//   fun writeUpdateState(updateState: MutableState<FreedomUpdateState>, state: FreedomUpdateState)
//   fun readResetView(resetView: MutableState<InstallationResetView>): InstallationResetView
//   fun setSettingsRoute(settingsRoute: MutableState<DesktopSettingsRoute?>, route: DesktopSettingsRoute?)
//   fun setRequestedSplitMode(requestedSplitMode: MutableState<SplitTunnelingMode?>, mode: SplitTunnelingMode?)
//   fun setApplicationReturnsToSettings(applicationReturnsToSettings: MutableState<Boolean>, value: Boolean)
//   fun readApplicationReturnsToSettings(applicationReturnsToSettings: MutableState<Boolean>): Boolean
//   fun readStopShieldStatus(stopShieldStatus: MutableState<StopShieldStatus>): StopShieldStatus
//   fun readRollbackOffer(rollbackOffer: MutableState<WindowsTargetOnlyRollbackOffer?>): WindowsTargetOnlyRollbackOffer?
//   fun readRollbackBusy(rollbackBusy: MutableState<Boolean>): Boolean
//   fun setRollbackBusy(rollbackBusy: MutableState<Boolean>, value: Boolean)
//   fun readResetGeneration(resetGeneration: MutableIntState): Int
//   fun setResetGeneration(resetGeneration: MutableIntState, value: Int)
//   fun readStorageUnavailable(storageUnavailable: MutableState<Boolean>): Boolean
//   fun withConfiguredSplit(routingPolicy: RoutingPolicy, enabled: Boolean, splitMode: SplitTunnelingMode): RoutingPolicy?

private fun showRollbackConfirmation(
    offer: WindowsTargetOnlyRollbackOffer,
    rollbackConfirmation: MutableState<WindowsTargetOnlyRollbackOffer?>,
) {
    // Storing a non-null offer in rollbackConfirmation is the only effect. confirmRollback and
    // dismissRollbackButton both clear it back to null.
    setRollbackConfirmation(rollbackConfirmation, offer)
}

/**
 * Dispatches on the action type and mutates no state itself. Every write goes through the setter
 * helpers or the launched suspend functions. Any action without its own branch goes to
 * handleFreedomActionFallback.
 */
private fun handleFreedomAction(
    scope: kotlinx.coroutines.CoroutineScope,
    routingPolicy: RoutingPolicy,
    onRoutingPolicyChange: (RoutingPolicy, Boolean) -> Boolean,
    controller: FreedomController,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
    controllerMutex: Mutex,
    homeScreen: MutableState<Any>,
    requestedSplitMode: MutableState<app.stop1984.core.routing.SplitTunnelingMode?>,
    applicationReturnsToSettings: MutableState<Boolean>,
    state: MutableState<FreedomScreenState>,
    externalRefreshPending: MutableState<Boolean>,
    focusSignal: MutableState<Int>,
    action: FreedomAction,
) {
    when (action) {
        FreedomAction.OpenSettings -> setSettingsRoute(settingsRoute, DesktopSettingsRoute.Home)
        FreedomAction.OpenRoom101 -> scope.launch { openRoom101(controllerMutex, controller, action, homeScreen) }
        FreedomAction.OpenSplitTunnelSettings -> {
            // Seeds the requested mode with the policy's current mode and clears the
            // returns-to-settings flag. A later successful save in clearSplitRequest therefore
            // closes settings instead of going back to Home.
            setRequestedSplitMode(requestedSplitMode, routingPolicy.splitMode)
            setApplicationReturnsToSettings(applicationReturnsToSettings, false)
            setSettingsRoute(settingsRoute, DesktopSettingsRoute.Application)
        }
        is FreedomAction.SetSplitTunnel -> {
            // The policy's current split mode is kept and only the enabled flag changes. A null
            // result from withConfiguredSplit opens application settings instead of saving
            // anything.
            val updatedPolicy = withConfiguredSplit(routingPolicy, action.enabled, routingPolicy.splitMode)
            if (updatedPolicy == null) {
                setRequestedSplitMode(requestedSplitMode, routingPolicy.splitMode)
                setApplicationReturnsToSettings(applicationReturnsToSettings, false)
                setSettingsRoute(settingsRoute, DesktopSettingsRoute.Application)
            } else {
                // Nothing is saved when the rebuilt policy equals the current one. For example,
                // re-sending the enabled value already in effect makes no callback call and shows
                // no message. The reconnect flag comes from the connection status at click time.
                if (updatedPolicy != routingPolicy &&
                    !onRoutingPolicyChange(
                        updatedPolicy,
                        routingChangeRequiresReconnect(readScreenState(state).connectionStatus),
                    )
                ) {
                    controller.setMessage("Не удалось сохранить настройки Split Tun")
                }
            }
        }
        is FreedomAction.SetSplitTunnelMode -> {
            // Picking a mode always asks for an enabled split. This differs from the toggle
            // branch: on a null result the requested mode becomes action.mode, not the policy's
            // current mode.
            val updatedPolicy = withConfiguredSplit(routingPolicy, enabled = true, splitMode = action.mode)
            if (updatedPolicy == null) {
                setRequestedSplitMode(requestedSplitMode, action.mode)
                setApplicationReturnsToSettings(applicationReturnsToSettings, false)
                setSettingsRoute(settingsRoute, DesktopSettingsRoute.Application)
            } else {
                if (updatedPolicy != routingPolicy &&
                    !onRoutingPolicyChange(
                        updatedPolicy,
                        routingChangeRequiresReconnect(readScreenState(state).connectionStatus),
                    )
                ) {
                    controller.setMessage("Не удалось сохранить режим Split Tun")
                }
            }
        }
        else -> scope.launch { handleFreedomActionFallback(controllerMutex, controller, action, homeScreen, externalRefreshPending, focusSignal) }
    }
}

/**
 * The focus signal works as a counter. Each successful external open adds one, so observers see a
 * new value every time, even after repeated opens. A null URL and a failed open show the same
 * message.
 */
private fun openOwnerApproval(controller: FreedomController, stopShieldStatus: MutableState<StopShieldStatus>, focusSignal: MutableState<Int>) {
    val url = readStopShieldStatus(stopShieldStatus).ownerApprovalUrl
    if (url != null && openExternalUrl(url)) writeFocusSignal(focusSignal, readFocusSignal(focusSignal) + 1)
    else controller.setMessage("Не удалось открыть подтверждение устройства в Telegram")
}

private fun handleUpdateAction(
    installedAppVersion: String,
    scope: kotlinx.coroutines.CoroutineScope,
    updateState: MutableState<FreedomUpdateState>,
    controller: FreedomController,
    controllerMutex: Mutex,
    exitApplication: () -> Unit,
    serviceUpdater: DesktopServiceUpdater?,
) {
    // The version is read once, but the status is read again for each branch. MANUAL opens the
    // external page whatever the version is. AVAILABLE starts an update only with a non-blank
    // version. AVAILABLE with a blank version, or any other status, becomes an ERROR state that
    // carries only the installed version.
    val version = readUpdateState(updateState).version
    when {
        readUpdateState(updateState).status == FreedomUpdateStatus.MANUAL ->
            openExternalUrl("https://updates.example/")
        readUpdateState(updateState).status == FreedomUpdateStatus.AVAILABLE && version.isNotBlank() -> {
            scope.launch { startUpdate(version, installedAppVersion, controller, controllerMutex, exitApplication, updateState, serviceUpdater) }
        }
        else -> writeUpdateState(updateState, FreedomUpdateState(status = FreedomUpdateStatus.ERROR, installedVersion = installedAppVersion))
    }
}

private fun dismissUpdate(installedAppVersion: String, updateState: MutableState<FreedomUpdateState>) {
    // Resets the update state to the defaults and keeps only the installed version. Any pending
    // version or error is dropped.
    writeUpdateState(updateState, FreedomUpdateState(installedVersion = installedAppVersion))
}

private fun launchLabelAction(scope: kotlinx.coroutines.CoroutineScope, controllerMutex: Mutex, controller: FreedomController, label: String) {
    // Launches the copy without waiting for it. The mutex is passed along with the label, so the
    // copy is handled with the same mutex as other controller work.
    scope.launch { copyLabel(controllerMutex, controller, label) }
}

private fun openProfileSettings(
    settingsRoute: MutableState<DesktopSettingsRoute?>,
    profileId: String,
) {
    // Opens settings on the profile route built from profileId.
    setSettingsRoute(settingsRoute, DesktopSettingsRoute.Profile(profileId))
}

private fun onRoutingPolicyUpdated(
    routingPolicy: RoutingPolicy,
    onRoutingPolicyChange: (RoutingPolicy, Boolean) -> Boolean,
    state: MutableState<FreedomScreenState>,
    requestedSplitMode: MutableState<app.stop1984.core.routing.SplitTunnelingMode?>,
    applicationReturnsToSettings: MutableState<Boolean>,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
    updated: RoutingPolicy,
): Boolean {
    // This always calls onRoutingPolicyChange, even for an unchanged policy, unlike
    // handleFreedomAction. An unchanged policy is still saved, but never asks for a reconnect.
    val requiresReconnect = updated != routingPolicy &&
        routingChangeRequiresReconnect(readScreenState(state).connectionStatus)
    val saved = onRoutingPolicyChange(updated, requiresReconnect)
    // The split request is cleared only after a successful save. On failure the user stays on the
    // current settings route with the requested mode kept.
    if (saved) clearSplitRequest(requestedSplitMode, applicationReturnsToSettings, settingsRoute)
    return saved
}

private fun clearSplitRequest(
    requestedSplitMode: MutableState<app.stop1984.core.routing.SplitTunnelingMode?>,
    applicationReturnsToSettings: MutableState<Boolean>,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
) {
    // After the requested mode is cleared, the route goes to Home if application settings were
    // opened from the settings home. Otherwise the null route closes settings completely.
    setRequestedSplitMode(requestedSplitMode, null)
    setSettingsRoute(
        settingsRoute,
        if (readApplicationReturnsToSettings(applicationReturnsToSettings)) {
            DesktopSettingsRoute.Home
        } else {
            null
        },
    )
}

private fun onProfileRoutingOverride(
    scope: kotlinx.coroutines.CoroutineScope,
    profile: ManagedProfileRoutingSettings,
    routingReconnectRequired: Boolean,
    onRoutingReconnectRequiredChange: (Boolean) -> Unit,
    controller: FreedomController,
    state: MutableState<FreedomScreenState>,
    controllerMutex: Mutex,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
    profileOverride: ProfileRoutingOverride,
) {
    // The current reconnect flag and its change callback are taken when the call is made and
    // passed to applyProfileRouting. That function decides whether the flag changes.
    scope.launch {
        applyProfileRouting(
            profile = profile,
            profileOverride = profileOverride,
            routingReconnectRequired = routingReconnectRequired,
            onRoutingReconnectRequiredChange = onRoutingReconnectRequiredChange,
            controller = controller,
            state = state,
            controllerMutex = controllerMutex,
            settingsRoute = settingsRoute,
        )
    }
}

private fun handleOnboardingAction(
    onboardingController: OnboardingController,
    scope: kotlinx.coroutines.CoroutineScope,
    storageUnavailable: MutableState<Boolean>,
    onboardingMutex: Mutex,
    focusSignal: MutableState<Int>,
    action: OnboardingAction,
) {
    // Unavailable storage is checked before anything is launched. In that case no coroutine
    // starts, and the controller only reports the condition.
    if (readStorageUnavailable(storageUnavailable)) {
        onboardingController.reportStorageUnavailable()
        return
    }
    scope.launch { runOnboardingAction(onboardingMutex, action, onboardingController, focusSignal) }
}

private fun runReset(
    runResetAction: (suspend () -> Unit) -> Unit,
    phase9Composition: DesktopPhase9Composition,
    target: Long,
) {
    // Only wraps resetTarget in a suspend lambda. runResetAction decides how and when that lambda
    // runs.
    runResetAction {
        resetTarget(phase9Composition, target)
    }
}

private fun onResetCompleted(
    scope: kotlinx.coroutines.CoroutineScope,
    resetView: MutableState<InstallationResetView>,
    controllerMutex: Mutex,
    controller: FreedomController,
    resetGeneration: MutableIntState,
) {
    // A controller refresh runs only for the REPLACEMENT and COMPLETE phases.
    if (readResetView(resetView).phase == InstallationResetPhase.REPLACEMENT ||
        readResetView(resetView).phase == InstallationResetPhase.COMPLETE
    ) {
        scope.launch { refreshAfterReset(controllerMutex, controller) }
    }
    // The generation goes up after every completion, whatever the phase. For example, 3 becomes 4,
    // so anything keyed on the generation runs again.
    setResetGeneration(resetGeneration, readResetGeneration(resetGeneration) + 1)
}

private fun openTelegramBinding(
    controller: FreedomController,
    focusSignal: MutableState<Int>,
    url: String,
) {
    // Same pattern as openOwnerApproval, except that the URL is supplied by the caller and so is
    // never null.
    if (openExternalUrl(url)) {
        writeFocusSignal(focusSignal, readFocusSignal(focusSignal) + 1)
    } else {
        controller.setMessage("Не удалось открыть подтверждение перепривязки в Telegram")
    }
}

@Composable
private fun rollbackButton(
    confirmation: WindowsTargetOnlyRollbackOffer,
    phase9TargetOnlyPrerequisites: DesktopPhase9TargetOnlyPrerequisites,
    scope: kotlinx.coroutines.CoroutineScope,
    controllerMutex: Mutex,
    phase9Composition: DesktopPhase9Composition,
    controller: FreedomController,
    rollbackConfirmation: MutableState<WindowsTargetOnlyRollbackOffer?>,
    rollbackBusy: MutableState<Boolean>,
    rollbackOffer: MutableState<WindowsTargetOnlyRollbackOffer?>,
    lastTargetSyncAuthorityDigest: MutableState<String?>,
    stopShieldRefreshGeneration: MutableIntState,
    focusSignal: MutableState<Int>,
) {
    // The click lambda is rebuilt only when one of the listed keys changes. The MutableState
    // holders and the refresh generation are not keys, so the lambda keeps the holders captured
    // when it was built.
    TextButton(
        onClick = remember(confirmation, phase9TargetOnlyPrerequisites, scope, controllerMutex, phase9Composition, controller) {
            {
                confirmRollback(
                    confirmation, phase9TargetOnlyPrerequisites, scope, rollbackConfirmation, rollbackBusy,
                    rollbackOffer, controllerMutex, controller, phase9Composition,
                    lastTargetSyncAuthorityDigest, stopShieldRefreshGeneration,
                    focusSignal,
                )
            }
        },
    ) { Text("Заменить внешнюю привязку") }
}

private fun confirmRollback(
    confirmation: WindowsTargetOnlyRollbackOffer,
    phase9TargetOnlyPrerequisites: DesktopPhase9TargetOnlyPrerequisites,
    scope: kotlinx.coroutines.CoroutineScope,
    rollbackConfirmation: MutableState<WindowsTargetOnlyRollbackOffer?>,
    rollbackBusy: MutableState<Boolean>,
    rollbackOffer: MutableState<WindowsTargetOnlyRollbackOffer?>,
    controllerMutex: Mutex,
    controller: FreedomController,
    phase9Composition: DesktopPhase9Composition,
    lastTargetSyncAuthorityDigest: MutableState<String?>,
    stopShieldRefreshGeneration: MutableIntState,
    focusSignal: MutableState<Int>,
) {
    // The confirmation is always cleared first, so the dialog closes even when the guard below
    // blocks the rollback.
    setRollbackConfirmation(rollbackConfirmation, null)
    // The rollback starts only if no rollback is already running, the live offer still equals the
    // offer that was shown, and the prerequisites are ready. A newer offer that replaced the shown
    // one makes the click do nothing.
    if (
        !readRollbackBusy(rollbackBusy) &&
        readRollbackOffer(rollbackOffer) == confirmation &&
        phase9TargetOnlyPrerequisites.ready
    ) {
        // Busy is set to true on the caller's thread before the launch. A second click arriving
        // before the coroutine starts is therefore rejected by the guard above.
        setRollbackBusy(rollbackBusy, true)
        scope.launch {
            // rollbackBusy is passed in, so confirmTargetOnlyRollback is the only holder of this
            // busy flag once it has been set.
            confirmTargetOnlyRollback(
                controllerMutex, controller, phase9Composition, confirmation,
                lastTargetSyncAuthorityDigest, stopShieldRefreshGeneration,
                focusSignal, rollbackBusy,
            )
        }
    }
}

@Composable
private fun dismissRollbackButton(
    rollbackConfirmation: MutableState<WindowsTargetOnlyRollbackOffer?>,
) {
    // With no keys, the lambda is built once while the button stays in the composition. It only
    // clears the confirmation and starts no rollback.
    TextButton(
        onClick = remember { { setRollbackConfirmation(rollbackConfirmation, null) } },
    ) { Text("Не сейчас") }
}
