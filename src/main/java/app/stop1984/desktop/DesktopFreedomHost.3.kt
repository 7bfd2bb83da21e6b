/*
 * Renders the whole visible desktop UI from one composable. Every piece of state comes in as a
 * MutableState or MutableIntState holder, and every side effect as a callback or as a coroutine
 * scope paired with a mutex. Until the onboarding state allows the freedom screen, only onboarding
 * is shown. After that, the settings route picks the screen, and with no route set, the home
 * screen choice picks between the freedom and room 101 screens. Callbacks write back into the same
 * holders, so changing the route or home screen value is what switches screens on the next
 * recomposition, and the reset dialog is drawn over any of them while its flag is set.
 */
package app.stop1984.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.stop1984.core.credential.InstallationResetView
import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.OnboardingController
import app.stop1984.shared.logic.OnboardingState
import app.stop1984.shared.stopshield.StopShieldState
import app.stop1984.shared.ui.ApplicationDefaultsSettingsScreen
import app.stop1984.shared.ui.FreedomAction
import app.stop1984.shared.ui.FreedomScreen
import app.stop1984.shared.ui.FreedomScreenState
import app.stop1984.shared.ui.FreedomUpdateState
import app.stop1984.shared.ui.OnboardingAction
import app.stop1984.shared.ui.OnboardingScreen
import app.stop1984.shared.ui.ProfileRoutingSettingsScreen
import app.stop1984.shared.ui.QrCodeMatrix
import app.stop1984.shared.ui.Room101Screen
import app.stop1984.shared.ui.RoutingSettingsHomeScreen

import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Composable content of the desktop app: onboarding, the home and room 101 screens,
// the settings routes and the reset dialog, plus the callbacks each of them is given.
@Composable
private fun desktopFreedomAppLambda142(
    room101Allowed: Boolean,
    routingPolicy: RoutingPolicy,
    routingReconnectRequired: Boolean,
    stopShieldState: StopShieldState,
    scope: CoroutineScope,
    controllerMutex: Mutex,
    controller: FreedomController,
    onRoutingPolicyChange: (RoutingPolicy, Boolean) -> Unit,
    sendDiagnosticLogs: () -> Unit,
    serviceUpdater: DesktopServiceUpdater,
    exitApplication: () -> Unit,
    requestRoutingReconnect: () -> Unit,
    diagnosticsAutoUpload: Boolean,
    onDiagnosticsAutoUploadChange: (Boolean) -> Unit,
    closeToTray: Boolean,
    onCloseToTrayChange: (Boolean) -> Unit,
    window: Window,
    onRoutingReconnectRequiredChange: (Boolean) -> Unit,
    qrCode: QrCodeMatrix,
    onboardingController: OnboardingController,
    onboardingMutex: Mutex,
    runResetAction: (suspend CoroutineScope.() -> Unit) -> Unit,
    phase9Composition: DesktopPhase9Composition,
    onboardingStateDelegate: MutableState<OnboardingState>,
    settingsRouteDelegate: MutableState<DesktopSettingsRoute?>,
    homeScreenDelegate: MutableState<DesktopHomeScreen>,
    stateDelegate: MutableState<FreedomScreenState>,
    updateStateDelegate: MutableState<FreedomUpdateState>,
    routingReconnectInProgressDelegate: MutableState<Boolean>,
    rollbackOfferDelegate: MutableState<WindowsTargetOnlyRollbackOffer?>,
    phase9TargetOnlyPrerequisites: DesktopPhase9TargetOnlyPrerequisites,
    rollbackBusyDelegate: MutableState<Boolean>,
    rollbackConfirmationDelegate: MutableState<Boolean>,
    requestedSplitModeDelegate: MutableState<SplitTunnelingMode?>,
    applicationReturnsToSettingsDelegate: MutableState<Boolean>,
    externalRefreshPendingDelegate: MutableState<Boolean>,
    focusSignalDelegate: MutableState<Int>,
    stopShieldStatusDelegate: MutableState<StopShieldState>,
    stopShieldRefreshGenerationDelegate: MutableIntState,
    installedAppVersion: String,
    showResetDialogDelegate: MutableState<Boolean>,
    diagnosticsSendingDelegate: MutableState<Boolean>,
    installedApplicationsDelegate: MutableState<List<InstalledApplicationDisplayName>>,
    inventoryLoadingDelegate: MutableState<Boolean>,
    inventoryErrorDelegate: MutableState<Boolean>,
    publicSuffixDatabaseDelegate: MutableState<PublicSuffixDatabase?>,
    inventoryRefreshGenerationDelegate: MutableIntState,
    publicSuffixLoadFailedDelegate: MutableState<Boolean>,
    storageUnavailableDelegate: MutableState<Boolean>,
    resetViewDelegate: MutableState<InstallationResetView?>,
    resetBusyDelegate: MutableState<Boolean>,
    resetGenerationDelegate: MutableIntState,
) {
    // Onboarding replaces every other screen while showFreedomScreen on the result of
    // desktopFreedomAppLambda34 is false, but the reset dialog block after this if/else still runs
    // in both branches.
    if (!desktopFreedomAppLambda34(onboardingStateDelegate).showFreedomScreen) {
        val onboardingState = desktopFreedomAppLambda34(onboardingStateDelegate)
        // remember keyed on the controller, scope and mutex keeps one lambda across
        // recompositions, and the holders it captures are read when an action runs rather than
        // when the lambda is built, so reusing it never freezes their values.
        val onboardingAction = remember(onboardingController, scope, onboardingMutex) {
            { action: OnboardingAction ->
                desktopFreedomAppLambda142_24_0(onboardingController, scope, storageUnavailableDelegate, onboardingMutex, focusSignalDelegate, action)
            }
        }
        OnboardingScreen(onboardingState, qrCode, onboardingAction)
    } else {
        val currentSettingsRoute = desktopFreedomAppLambda87(settingsRouteDelegate)
        // The four branches are Profile, null, Home and Application; null means no settings route
        // is open, so the home screen choice decides what is drawn.
        when (currentSettingsRoute) {
            is DesktopSettingsRoute.Profile -> {
                // Takes the first managed profile whose label equals the route's label and that
                // has no identity conflict; if two profiles share a label, the earlier
                // non-conflicting one wins, and conflicting ones are never opened.
                val profile = controller.managedProfileRoutingSettings.firstOrNull {
                    it.label == currentSettingsRoute.label && !it.identityConflict
                }
                // When no profile qualifies, for example it was removed or only conflicting
                // matches remain, the same routing settings home screen as the Home route is shown
                // instead, so a stale Profile route still renders something usable.
                if (profile != null) {
                    // routingReconnectRequired and profile are part of the key, so the apply
                    // lambda is rebuilt when either changes and never hands the helper an old flag
                    // or an old profile object.
                    val requestReconnect = remember(scope, profile, routingReconnectRequired, onRoutingReconnectRequiredChange, controllerMutex, controller) {
                        { override: ProfileRoutingOverride ->
                            desktopFreedomAppLambda142_22_0(scope, profile, routingReconnectRequired, onRoutingReconnectRequiredChange, controller, stateDelegate, controllerMutex, settingsRouteDelegate, override)
                        }
                    }
                    // Writing null to the route leaves settings entirely and falls to the null
                    // branch, which shows the freedom or room 101 screen, not a list of profiles.
                    val returnToProfiles = remember {
                        { desktopFreedomAppLambda88(settingsRouteDelegate, null) }
                    }
                    ProfileRoutingSettingsScreen(
                        profile = profile,
                        policy = routingPolicy,
                        publicSuffixDatabase = desktopFreedomAppLambda96(publicSuffixDatabaseDelegate),
                        publicSuffixLoadFailed = publicSuffixLoadFailedDelegate.value,
                        onApply = requestReconnect,
                        onBack = returnToProfiles,
                    )
                } else {
                    // All three writes happen in one click: the requested split mode is cleared
                    // and applicationReturnsToSettings is set to true before the route switches to
                    // Application, so that screen opens with no requested split mode.
                    val openApplicationSettings = remember {
                        {
                            desktopFreedomAppLambda91(requestedSplitModeDelegate, null)
                            desktopFreedomAppLambda94(applicationReturnsToSettingsDelegate, true)
                            desktopFreedomAppLambda88(settingsRouteDelegate, DesktopSettingsRoute.Application)
                        }
                    }
                    val clearSettingsRoute = remember {
                        { desktopFreedomAppLambda88(settingsRouteDelegate, null) }
                    }
                    RoutingSettingsHomeScreen(
                        closeToTrayOnClose = closeToTray,
                        reconnectRequired = routingReconnectRequired,
                        reconnectInProgress = desktopFreedomAppLambda118(routingReconnectInProgressDelegate),
                        onCloseToTrayChange = onCloseToTrayChange,
                        onReconnectNow = requestRoutingReconnect,
                        onOpenAdvancedRouting = openApplicationSettings,
                        onBack = clearSettingsRoute,
                    )
                }
            }
            // With no settings route, the stored home screen choice picks between the freedom and
            // room 101 screens.
            null -> {
                // A stored ROOM_101 choice is shown as FREEDOM when room101Allowed is false,
                // without changing the stored value; for example ROOM_101 with room101Allowed
                // false draws FREEDOM, and room 101 returns if it becomes allowed again.
                val desktopHomeScreen = if (desktopFreedomAppLambda68(homeScreenDelegate) == DesktopHomeScreen.ROOM_101 && !room101Allowed) {
                    DesktopHomeScreen.FREEDOM
                } else desktopFreedomAppLambda68(homeScreenDelegate)
                when (desktopHomeScreen) {
                    DesktopHomeScreen.FREEDOM -> {
                        val desktopFreedomScreenState = desktopFreedomAppLambda31(stateDelegate)
                        val updateState = desktopFreedomAppLambda65(updateStateDelegate)
                        // Overlays the routing policy and reconnect flags onto the stored screen
                        // state, so FreedomScreen always shows the policy passed in;
                        // activeRuleCount adds application and domain rules, so 3 applications and
                        // 2 domains give 5.
                        val freedomScreenState = desktopFreedomScreenState.copy(
                            splitEnabled = routingPolicy.splitEnabled,
                            splitMode = routingPolicy.splitMode,
                            activeRuleCount = routingPolicy.activeRules.applications.size + routingPolicy.activeRules.domains.size,
                            routingReconnectRequired = routingReconnectRequired,
                            routingReconnectInProgress = desktopFreedomAppLambda118(routingReconnectInProgressDelegate),
                            updateState = updateState,
                        )
                        val offer = desktopFreedomAppLambda49(rollbackOfferDelegate)
                        // The rollback is offered only when an offer exists, the phase 9
                        // prerequisites are ready, the VPN status is IDLE and no rollback is busy;
                        // if any check fails it becomes null.
                        val rollbackOffer = if (offer != null &&
                            phase9TargetOnlyPrerequisites.ready &&
                            desktopFreedomAppLambda31(stateDelegate).connectionStatus == VpnConnectionStatus.IDLE &&
                            !desktopFreedomAppLambda55(rollbackBusyDelegate)
                        ) offer else null
                        // A null rollbackOffer leaves rollbackAction null, so FreedomScreen
                        // receives no rollback callback; remember(it) rebuilds the lambda whenever
                        // a different offer arrives.
                        val rollbackAction = rollbackOffer?.let {
                            remember(it) { { desktopFreedomAppLambda142_1_0_0(it, rollbackConfirmationDelegate) } }
                        }
                        // routingPolicy and onRoutingPolicyChange are in the key so every action
                        // sees the policy of the current composition; the remaining holders are
                        // captured once and read at call time.
                        val freedomAction = remember(scope, controllerMutex, controller, routingPolicy, onRoutingPolicyChange) {
                            { action: FreedomAction ->
                                desktopFreedomAppLambda142_2_0(scope, routingPolicy, onRoutingPolicyChange, controller, settingsRouteDelegate, controllerMutex, homeScreenDelegate, requestedSplitModeDelegate, applicationReturnsToSettingsDelegate, stateDelegate, externalRefreshPendingDelegate, focusSignalDelegate, action)
                            }
                        }
                        val refreshStopShield = remember(controller) {
                            { desktopFreedomAppLambda142_3_0(controller, stopShieldStatusDelegate, focusSignalDelegate) }
                        }
                        // Each press starts a new coroutine in scope with the block from
                        // desktopFreedomApp24_5_1_1, which is given the mutex, the controller and
                        // the StopShield refresh generation holder; the returned Job is not kept.
                        val launchStopShield: () -> Unit = remember(scope, controllerMutex, controller) {
                            {
                                scope.launch(block = desktopFreedomApp24_5_1_1(controllerMutex, controller, stopShieldRefreshGenerationDelegate))
                            }
                        }
                        // Keyed on scope, controller, mutex, updater and exitApplication;
                        // installedAppVersion and updateStateDelegate are captured from the
                        // composition in which the lambda was first built.
                        val startUpdateCheck = remember(scope, controller, controllerMutex, serviceUpdater, exitApplication) {
                            {
                                desktopFreedomAppLambda142_5_0(installedAppVersion, scope, updateStateDelegate, controller, controllerMutex, exitApplication, serviceUpdater)
                            }
                        }
                        val showUpdateInfo = remember {
                            {
                                desktopFreedomAppLambda142_6_0(installedAppVersion, updateStateDelegate)
                            }
                        }
                        // Only sets the reset flag to true; the dialog itself is composed by the
                        // block after the when.
                        val showResetDialog = remember { { desktopFreedomAppLambda75(showResetDialogDelegate, true) } }
                        // Credential removal from this screen goes through the reset dialog,
                        // because onRemoveSelectedCredential only opens it.
                        FreedomScreen(
                            state = freedomScreenState,
                            stopShield = stopShieldState,
                            onAction = freedomAction,
                            onRefreshStopShield = refreshStopShield,
                            onLaunchActiveSession = launchStopShield,
                            onSendDiagnosticLogs = sendDiagnosticLogs,
                            onCheckForUpdates = startUpdateCheck,
                            onShowUpdateInfo = showUpdateInfo,
                            onReconnect = requestRoutingReconnect,
                            onRemoveSelectedCredential = showResetDialog,
                            onRollbackCredential = rollbackAction,
                        )
                    }
                    // Room 101 copies only the reconnect flags onto the stored state, so its split
                    // fields are whatever the stored state holds, not the current routing policy.
                    DesktopHomeScreen.ROOM_101 -> {
                        val diagnosticsSending = desktopFreedomAppLambda9(diagnosticsSendingDelegate)
                        val desktopFreedomScreenState2 = desktopFreedomAppLambda31(stateDelegate)
                        val freedomScreenState2 = desktopFreedomScreenState2.copy(
                            routingReconnectRequired = routingReconnectRequired,
                            routingReconnectInProgress = desktopFreedomAppLambda118(routingReconnectInProgressDelegate),
                        )
                        // Managed profiles are read from the controller on each recomposition
                        // instead of from a holder.
                        val managedProfileRoutingSettings = controller.managedProfileRoutingSettings
                        val stopShieldDetails = desktopFreedomAppLambda37(stopShieldStatusDelegate).details
                        // Unlike the freedom screen's launch callback, the block from
                        // desktopFreedomApp24_9_1_1 gets only the mutex and the controller, with
                        // no refresh generation holder.
                        val refreshStopShield2: () -> Unit = remember(scope, controllerMutex, controller) {
                            {
                                scope.launch(block = desktopFreedomApp24_9_1_1(controllerMutex, controller))
                            }
                        }
                        val manageAppUpdates = remember(scope, controllerMutex, controller) {
                            { info: String ->
                                desktopFreedomAppLambda142_9_0(scope, controllerMutex, controller, info)
                            }
                        }
                        // The edited path goes with the route holder to
                        // desktopFreedomAppLambda142_10_0, so this callback can change the
                        // settings route.
                        val editExecutablePaths = remember {
                            { path: String ->
                                desktopFreedomAppLambda142_10_0(settingsRouteDelegate, path)
                            }
                        }
                        // Opens the Home settings route while leaving the home screen choice as it
                        // is, so clearing the route later lands back on room 101.
                        val goToRouting = remember {
                            { desktopFreedomAppLambda88(settingsRouteDelegate, DesktopSettingsRoute.Home) }
                        }
                        // Switches the home screen to FREEDOM; the route is already null here, so
                        // the next recomposition draws the freedom screen.
                        val goToFreedom = remember {
                            { desktopFreedomAppLambda69(homeScreenDelegate, DesktopHomeScreen.FREEDOM) }
                        }
                        Room101Screen(
                            state = freedomScreenState2,
                            managedProfiles = managedProfileRoutingSettings,
                            stopShield = stopShieldState,
                            stopShieldDetails = stopShieldDetails,
                            onRefreshStopShield = refreshStopShield2,
                            onManageAppUpdates = manageAppUpdates,
                            onEditExecutablePaths = editExecutablePaths,
                            onManageRouting = goToRouting,
                            onBack = goToFreedom,
                            diagnosticsAutoUpload = diagnosticsAutoUpload,
                            diagnosticsSending = diagnosticsSending,
                            onDiagnosticsAutoUploadChange = onDiagnosticsAutoUploadChange,
                            onSendDiagnosticLogs = sendDiagnosticLogs,
                        )
                    }
                }
            }
            // Same screen and callbacks as the fallback for a Profile route whose profile was not
            // found.
            DesktopSettingsRoute.Home -> {
                val openApplicationSettings = remember {
                    {
                        desktopFreedomAppLambda91(requestedSplitModeDelegate, null)
                        desktopFreedomAppLambda94(applicationReturnsToSettingsDelegate, true)
                        desktopFreedomAppLambda88(settingsRouteDelegate, DesktopSettingsRoute.Application)
                    }
                }
                val clearSettingsRoute = remember {
                    { desktopFreedomAppLambda88(settingsRouteDelegate, null) }
                }
                RoutingSettingsHomeScreen(
                    closeToTrayOnClose = closeToTray,
                    reconnectRequired = routingReconnectRequired,
                    reconnectInProgress = desktopFreedomAppLambda118(routingReconnectInProgressDelegate),
                    onCloseToTrayChange = onCloseToTrayChange,
                    onReconnectNow = requestRoutingReconnect,
                    onOpenAdvancedRouting = openApplicationSettings,
                    onBack = clearSettingsRoute,
                )
            }
            // Application route: the values are read straight from their holders, so a change to
            // any of them recomposes this screen.
            DesktopSettingsRoute.Application -> {
                val appRouting = routingPolicy
                val reconnectSplit = requestedSplitModeDelegate.value
                val installedApplications = installedApplicationsDelegate.value
                val installedApplicationsLoading = inventoryLoadingDelegate.value
                val installedApplicationsError = inventoryErrorDelegate.value
                val publicSuffixDatabase = desktopFreedomAppLambda96(publicSuffixDatabaseDelegate)
                val refreshInstalledApplications = remember {
                    {
                        // Only increments the inventory refresh counter by one, for example 4 to
                        // 5; no inventory is loaded here.
                        inventoryRefreshGenerationDelegate.intValue = desktopFreedomAppLambda111(inventoryRefreshGenerationDelegate) + 1
                    }
                }
                // Keyed on window so the picker is always given the current AWT window.
                val pickExecutable = remember(window) { { DesktopExecutablePicker.pick(window) } }
                // The helper receives both the policy this screen was opened with and the edited
                // policy passed to onApply, along with the holders it may reset.
                val saveApplicationPolicy = remember(routingPolicy, onRoutingPolicyChange) {
                    { policy: RoutingPolicy ->
                        desktopFreedomAppLambda142_17_0(routingPolicy, onRoutingPolicyChange, stateDelegate, requestedSplitModeDelegate, applicationReturnsToSettingsDelegate, settingsRouteDelegate, policy)
                    }
                }
                // The helper gets the split mode, return-to-settings and route holders, so backing
                // out can clear them without touching the policy.
                val cancelApplicationPolicy = remember {
                    {
                        desktopFreedomAppLambda142_18_0(requestedSplitModeDelegate, applicationReturnsToSettingsDelegate, settingsRouteDelegate)
                    }
                }
                ApplicationDefaultsSettingsScreen(
                    policy = appRouting,
                    requestedSplitMode = reconnectSplit,
                    installedApplications = installedApplications,
                    installedApplicationsLoading = installedApplicationsLoading,
                    installedApplicationsError = installedApplicationsError,
                    publicSuffixDatabase = publicSuffixDatabase,
                    onRefreshInstalledApplications = refreshInstalledApplications,
                    onPickExecutable = pickExecutable,
                    onApply = saveApplicationPolicy,
                    onBack = cancelApplicationPolicy,
                )
            }
        }
    }
    // The dialog sits after the whole if/else, so it is composed over onboarding as well as every
    // settings and home screen while the flag is true, and it stays until onDismiss writes false.
    if (showResetDialogDelegate.value) {
        // onCompleteInventory asks phase9Composition for a fresh block on every click and passes
        // it to runResetAction; onRefresh passes the reset generation holder; onContinueDelayed
        // launches its block in scope with the mutex, the pending-refresh flag and the focus
        // signal.
        DesktopInstallationResetDialog(
            view = desktopFreedomAppLambda71(resetViewDelegate),
            accountScopeId = controller.managedAccountScopeId,
            busy = desktopFreedomAppLambda80(resetBusyDelegate),
            onPrepareSignOut = remember(runResetAction, phase9Composition) {
                { scopeId: Long? -> desktopFreedomAppLambda142_25_0(runResetAction, phase9Composition, scopeId) }
            },
            onCompleteInventory = remember(runResetAction, phase9Composition) {
                { runResetAction(phase9Composition.desktopFreedomApp24_26_1_1()) }
            },
            onRefresh = remember(scope, controllerMutex, controller) {
                { desktopFreedomAppLambda142_27_0(scope, resetViewDelegate, controllerMutex, controller, resetGenerationDelegate) }
            },
            onRemoveCredential = remember(controller) {
                { credentialId: String -> desktopFreedomAppLambda142_28_0(controller, focusSignalDelegate, credentialId) }
            },
            onContinueDelayed = remember(scope, controllerMutex, controller) {
                { scope.launch(block = desktopFreedomApp24_29_1_1(controllerMutex, controller, externalRefreshPendingDelegate, focusSignalDelegate)) }
            },
            onDismiss = remember { { desktopFreedomAppLambda75(showResetDialogDelegate, false) } },
        )
    }
}
