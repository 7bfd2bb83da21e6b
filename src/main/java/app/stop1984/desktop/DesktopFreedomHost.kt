/*
 * Builds the desktop app's root composition: one long-lived FreedomController and
 * OnboardingController, the phase9 coordinators, and a set of effect loops that keep their state
 * mirrored into Compose state. All controller calls from effects, callbacks and dialogs go through
 * controllerMutex so they never interleave, and onboarding work takes onboardingMutex before it.
 * Counters such as focusSignal, resetGeneration and stopShieldRefreshGeneration are used as effect
 * keys, so bumping one cancels and restarts the loops keyed on it. Launch intents read
 * LaunchProfileHolder when they are called, so the holder is rewritten on every recomposition and
 * on every controller state change. The resulting state and callbacks go to DesktopFreedomHome,
 * and a rollback confirmation dialog is drawn over it.
 */
package app.stop1984.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.BackendRouteProvider
import app.stop1984.core.account.DeviceSessionAccountApi
import app.stop1984.core.account.HttpAccountApi
import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.bootstrap.HttpBootstrapApi
import app.stop1984.core.credential.InstallationResetPhase
import app.stop1984.core.credential.InstallationResetView
import app.stop1984.core.credential.WindowsTargetOnlyDeliveryResult
import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer
import app.stop1984.core.device.DesktopDeviceIdProvider
import app.stop1984.core.device.DesktopDeviceSessionProvider
import app.stop1984.core.device.DeviceIdProvider
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.ProfileCodec
import app.stop1984.core.profile.ProfileParseResult
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.update.UpdateIpcResponse
import app.stop1984.core.update.UpdateState
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.generated.resources.Res
import app.stop1984.shared.logic.FreedomAccountSession
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.InstalledApplication
import app.stop1984.shared.logic.ManagedProfileRoutingSettings
import app.stop1984.shared.logic.OnboardingController
import app.stop1984.shared.logic.OnboardingStage
import app.stop1984.shared.logic.OnboardingState
import app.stop1984.shared.stopshield.StopShield
import app.stop1984.shared.stopshield.StopShieldState
import app.stop1984.shared.stopshield.StopShieldStatus
import app.stop1984.shared.stopshield.StopShieldTracker
import app.stop1984.shared.stopshield.StopShieldVerification
import app.stop1984.shared.ui.ApplicationDefaultsSettingsScreen
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomAction
import app.stop1984.shared.ui.FreedomScreen
import app.stop1984.shared.ui.FreedomScreenState
import app.stop1984.shared.ui.FreedomUpdateState
import app.stop1984.shared.ui.FreedomUpdateStatus
import app.stop1984.shared.ui.OnboardingAction
import app.stop1984.shared.ui.OnboardingScreen
import app.stop1984.shared.ui.ProfileRoutingSettingsScreen
import app.stop1984.shared.ui.QrCodeMatrix
import app.stop1984.shared.ui.Room101Screen
import app.stop1984.shared.ui.RoutingSettingsHomeScreen
import app.stop1984.shared.ui.Stop1984FreedomTheme
import app.stop1984.shared.ui.canOpenRoom101
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.YearMonth
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Main desktop app composable: it sets up remembered state, controllers and effects,
// then draws the themed content and the rollback confirmation dialog.
@Composable
internal fun DesktopFreedomApp(
    window: Window,
    exitApplication: () -> Unit,
    lifecycleBridge: DesktopLifecycleBridge,
    closeToTray: Boolean,
    routingPolicy: RoutingPolicy,
    routingReconnectRequired: Boolean,
    onCloseToTrayChange: (Boolean) -> Unit,
    onRoutingPolicyChange: (RoutingPolicy, Boolean) -> Boolean,
    onRoutingReconnectRequiredChange: (Boolean) -> Boolean,
    onExitBlocked: () -> Unit,
    diagnosticsAutoUpload: Boolean = true,
    onDiagnosticsAutoUploadChange: (Boolean) -> Unit = {},
) {
    // Tied to this composition, so every coroutine launched from callbacks below is cancelled when
    // the app content leaves composition.
    val scope = rememberCoroutineScope()
    // Mutable holder read lazily by the launch intent lambdas given to WindowsIpcVpnController; it
    // is written during composition and in onStateChanged, so a launch uses the newest selection.
    val launchProfileHolder = remember { LaunchProfileHolder() }
    val repository = remember { DesktopFreedomRepository() }
    val bootstrapApi = remember { IoBootstrapApi(desktopBootstrapApi()) }
    // Serializes every suspend call into the controller across the polling loops, exit handling,
    // onboarding callbacks and rollback. Where both locks are needed, onboardingMutex is taken
    // first.
    val controllerMutex = remember { Mutex() }
    val deviceIdProvider = remember { productionDeviceIdProvider() }
    // Read once and reused for diagnostics, the phase9 coordinator and the StopShield source, so
    // all of them report the same device id.
    val phase9DeviceId = remember { deviceIdProvider.getDeviceId() }
    // Can be null; every effect and callback that uses it checks for null first and then does
    // nothing.
    val diagnostics = remember {
        createDesktopDiagnostics(
            env("STOP1984_ACTIVATION_API_BASE_URL") ?: "https://activation.example/api/activation",
            phase9DeviceId,
            desktopAppVersion(),
        )
    }
    val diagnosticsSendingState = remember { mutableStateOf(false) }
    var diagnosticsSending by diagnosticsSendingState
    DisposableEffect(diagnostics) { diagnosticsEffect(diagnostics, this) }
    // Calls tick every two seconds on the IO dispatcher for as long as the composition lives; a
    // null diagnostics ends the effect at once.
    LaunchedEffect(diagnostics) {
        val activeDiagnostics = diagnostics ?: return@LaunchedEffect
        while (true) {
            withContext(Dispatchers.IO) { activeDiagnostics.tick() }
            delay(2000L)
        }
    }
    // Keyed on diagnosticsAutoUpload, so turning auto upload off cancels the running loop and
    // turning it on starts a new one.
    LaunchedEffect(diagnostics, diagnosticsAutoUpload) {
        val activeDiagnostics = diagnostics ?: return@LaunchedEffect
        if (!diagnosticsAutoUpload) return@LaunchedEffect
        // Back off while the queue cannot make progress; otherwise drain quickly.
        while (true) {
            val outcome = withContext(Dispatchers.IO) { activeDiagnostics.upload() }
            // A DROPPED outcome is also logged as QUEUE_DROPPED before it falls into the slow
            // interval below.
            if (outcome == DesktopUploadResult.DROPPED) {
                DesktopDiagnosticLog.record(DesktopDiagnosticEvent.QUEUE_DROPPED)
            }
            // Example: RETRYABLE, WAITING_AUTHORITY or DROPPED waits 5000 ms before the next
            // upload; any other outcome waits 1500 ms.
            val tickMillis = if (
                outcome in setOf(
                    DesktopUploadResult.RETRYABLE,
                    DesktopUploadResult.WAITING_AUTHORITY,
                    DesktopUploadResult.DROPPED,
                )
            ) {
                5000L
            } else {
                1500L
            }
            delay(tickMillis)
        }
    }
    // Shared by the controller and the onboarding controller so both describe the device the same
    // way.
    val deviceMetadataProvider = remember { DesktopDeviceMetadataProvider() }
    // Built once with the installed version, the update service pipe client and a relauncher; the
    // update loop below and DesktopFreedomHome both use this same instance.
    val serviceUpdater = remember {
        DesktopServiceUpdater(
            desktopAppVersion(),
            WindowsUpdateServicePipeClient(),
            WindowsUpdateRelauncher(),
        )
    }
    val updateUserFiles = remember { DesktopUpdateUserFiles() }
    val installedApplicationInventory = remember { WindowsInstalledApplicationInventory() }
    val routingReconnectLifecycle = remember { RoutingReconnectLifecycle() }
    // Breaks a construction cycle: the phase9 coordinator needs the controller's account scope,
    // but the controller is built from the coordinator. Until the provider is set below, the
    // lambda passed on yields null.
    val phase9AccountProvider = remember { AtomicReference<(() -> Long?)?>(null) }
    val phase9Composition = remember {
        desktopPhase9W1Coordinator(
            env("STOP1984_ACTIVATION_API_BASE_URL") ?: "https://activation.example/api/activation",
            phase9DeviceId,
            { phase9AccountProvider.get()?.invoke() },
        )
    }
    // Created once per composition. Both launch intent lambdas yield null unless the holder has
    // both a profile and an origin; the typed intent carries the traffic limit and the target-only
    // intent carries the managed label.
    val controller = remember {
        FreedomController(
            accountApi = IoAccountApi(desktopSessionAccountApi()),
            bootstrapApi = bootstrapApi,
            vpnController = WindowsIpcVpnController(
                configProvider = {
                    launchProfileHolder.profile?.let { profile ->
                        launchProfileHolder.origin?.let { origin ->
                            profile.toPreRolloutTypedLaunchIntent(
                                origin,
                                launchProfileHolder.trafficLimitBytes,
                                launchProfileHolder.routingPolicy,
                                launchProfileHolder.profileOverride,
                            )
                        }
                    }
                },
                targetOnlyConfigProvider = {
                    launchProfileHolder.profile?.let { profile ->
                        launchProfileHolder.origin?.let { origin ->
                            profile.toTargetOnlyLaunchIntent(
                                origin,
                                launchProfileHolder.managedLabel,
                                launchProfileHolder.routingPolicy,
                                launchProfileHolder.profileOverride,
                            )
                        }
                    }
                },
                targetOnlyCoordinator = phase9Composition.targetDeliveryCoordinator,
                deviceIdProvider = { phase9DeviceId },
                orchestrationMutex = phase9Composition.orchestrationMutex,
                connectionAllowed = phase9Composition.installationReset::allowsConnection,
            ),
            deviceIdProvider = deviceIdProvider,
            deviceMetadataProvider = deviceMetadataProvider,
            repository = repository,
            telegramBotUrl = desktopTelegramBotUrl(),
            currentMonth = {
                YearMonth.now().toString()
            },
            accountSession = FreedomAccountSession(
                userId = accountUserIdFromEnv(),
                token = accountTokenFromEnv(),
            ),
            initialManualProfile = readProfileFromEnv().getOrNull(),
            isManagedProfileSupported = LaunchSupportedFunction,
            managedProfilePreflight = PreflightErrorFunction,
            targetAuthorityBroker = phase9Composition.targetSyncAuthority,
            managedTargetOrchestrationMutex = phase9Composition.orchestrationMutex,
            allowsManagedTargetConnection = phase9Composition.installationReset::allowsConnection,
        )
    }
    // Runs on every recomposition, but remember(controller) keeps the same lambda, so the
    // reference is only ever set to a lambda that reads managedAccountScopeId at call time.
    phase9AccountProvider.set(remember(controller) { { controller.managedAccountScopeId } })
    // Manual upload guard: while one upload is running, further clicks are ignored. The flag is
    // cleared in finally, so a failed or cancelled upload does not leave the button stuck, and the
    // result is shown as a message.
    val sendDiagnosticLogs: () -> Unit = remember(diagnostics, controller, scope) {
        { diagnosticsAction(diagnostics, controller, scope, diagnosticsSendingState) }
    }
    // Wraps the enrollment coordinator's advanceEnrollment; the enrollment loop below drives it
    // and reads its retry timing.
    val phase9EnrollmentLifecycle = remember {
        DesktopPhase9EnrollmentLifecycle(phase9Composition.enrollmentCoordinator)
    }
    val phase9TargetOnlyLifecycle = remember {
        DesktopPhase9TargetOnlyLifecycle(phase9Composition.targetDeliveryCoordinator)
    }
    // Takes the same orchestration mutex and allowsConnection check as the controller, so
    // StopShield checks follow the same reset gating as connections.
    val phase9StopShieldSource = remember {
        DesktopPhase9StopShieldVerificationSource(
            phase9Composition.keyBroker,
            phase9Composition.targetBroker,
            { phase9DeviceId },
            { controller.managedAccountScopeId },
            phase9Composition.orchestrationMutex,
            phase9Composition.installationReset::allowsConnection,
        )
    }
    // The three suspend callbacks each hold controllerMutex for their whole sequence; the first
    // also ensures and connects temporary access before the VPN refresh, and the third retries the
    // managed handover.
    val onboardingController = remember {
        OnboardingController(
            bootstrapApi,
            repository,
            controller.deviceId,
            deviceMetadataProvider,
            { controller.state },
            {
                // Account refresh comes first so that ensureTemporaryAccess and the connect step
                // work from current account data.
                controllerMutex.withLock {
                    controller.refreshAccount(updateLoading = false)
                    controller.ensureTemporaryAccess(autoConnect = false)
                    controller.connectTemporaryAccess()
                    controller.refreshVpn()
                }
            },
            {
                controllerMutex.withLock {
                    controller.refreshAccount(updateLoading = false)
                    controller.refreshVpn()
                }
            },
            {
                controllerMutex.withLock {
                    controller.retryManagedHandover()
                    controller.refreshVpn()
                }
            },
        )
    }
    // Wraps phase9StopShieldSource; select and refresh in the StopShield effect return the status
    // shown in the UI.
    val stopShieldTracker = remember {
        StopShieldTracker(phase9StopShieldSource)
    }
    val onboardingMutex = remember { Mutex() }
    // Mirror of controller.state; only onStateChanged writes it after this initial read.
    val stateState = remember { mutableStateOf(controller.state) }
    var state by stateState
    val onboardingStateState = remember { mutableStateOf(onboardingController.state) }
    var onboardingState by onboardingStateState
    val stopShieldStatusState = remember {
        mutableStateOf(StopShieldStatus(StopShieldVerification.NotEnrolled))
    }
    var stopShieldStatus by stopShieldStatusState
    // Bumped whenever enrollment, reset, target delivery or a user refresh may have changed
    // verification; it restarts the StopShield effect with a forced refresh.
    val stopShieldRefreshGenerationState = remember { mutableIntStateOf(0) }
    var stopShieldRefreshGeneration by stopShieldRefreshGenerationState
    var phase9EnrollmentSnapshot by remember {
        mutableStateOf(DesktopPhase9EnrollmentSnapshot())
    }
    // Digest of the last target authority that triggered a profile sync. A pass with the same
    // digest does not sync again; clearing it after a rollback forces the next sync.
    val lastTargetSyncAuthorityDigestState = remember { mutableStateOf<String?>(null) }
    var lastTargetSyncAuthorityDigest by lastTargetSyncAuthorityDigestState
    val rollbackOfferState = remember { mutableStateOf<WindowsTargetOnlyRollbackOffer?>(null) }
    var rollbackOffer by rollbackOfferState
    // Non-null while the rollback confirmation dialog is open; it holds the offer that the confirm
    // button will roll back.
    val rollbackConfirmationState = remember { mutableStateOf<WindowsTargetOnlyRollbackOffer?>(null) }
    var rollbackConfirmation by rollbackConfirmationState
    val rollbackBusyState = remember { mutableStateOf(false) }
    var rollbackBusy by rollbackBusyState
    val externalRefreshPendingState = remember { mutableStateOf(false) }
    var externalRefreshPending by externalRefreshPendingState
    // Bumped by window focus, by DesktopFreedomHome and after a rollback. Effects keyed on it
    // rerun, and the value 0 means focus has not been gained yet.
    val focusSignalState = remember { mutableStateOf(0) }
    var focusSignal by focusSignalState
    val installedAppVersion = remember { desktopAppVersion() }
    val updateStateState = remember {
        mutableStateOf(
            FreedomUpdateState(
                installedVersion = installedAppVersion,
            ),
        )
    }
    var updateState by updateStateState
    val homeScreenState = remember { mutableStateOf(DesktopHomeScreen.FREEDOM) }
    var homeScreen by homeScreenState
    val resetViewState = remember { mutableStateOf(InstallationResetView()) }
    var resetView by resetViewState
    val showResetDialogState = remember { mutableStateOf(false) }
    var showResetDialog by showResetDialogState
    var resetDialogObserved by remember { mutableStateOf(false) }
    val resetBusyState = remember { mutableStateOf(false) }
    var resetBusy by resetBusyState
    val resetGenerationState = remember { mutableIntStateOf(0) }
    var resetGeneration by resetGenerationState
    // Runs one reset action at a time; calls made while busy are dropped. A successful result
    // replaces resetView and bumps resetGeneration, which restarts the reset polling loop; busy is
    // cleared even on failure.
    val runResetAction: (suspend () -> InstallationResetView) -> Unit = remember(scope) {
        { action ->
            if (!resetBusy) {
                resetBusy = true
                scope.launch {
                    try {
                        resetView = withContext(Dispatchers.IO) { action() }
                        resetGeneration++
                    } finally {
                        resetBusy = false
                    }
                }
            }
        }
    }
    val settingsRouteState = remember { mutableStateOf<DesktopSettingsRoute?>(null) }
    var settingsRoute by settingsRouteState
    val requestedSplitModeState = remember { mutableStateOf<SplitTunnelingMode?>(null) }
    val applicationReturnsToSettingsState = remember { mutableStateOf(true) }
    var applicationReturnsToSettings by applicationReturnsToSettingsState
    // Null until the bundled Public Suffix Database has been loaded.
    val publicSuffixDatabaseState = remember { mutableStateOf<PublicSuffixDatabase?>(null) }
    var publicSuffixDatabase by publicSuffixDatabaseState
    val publicSuffixLoadFailedState = remember { mutableStateOf(false) }
    var publicSuffixLoadFailed by publicSuffixLoadFailedState
    val installedApplicationsState = remember { mutableStateOf<List<InstalledApplication>>(emptyList()) }
    var installedApplications by installedApplicationsState
    val inventoryLoadingState = remember { mutableStateOf(false) }
    var inventoryLoading by inventoryLoadingState
    val inventoryErrorState = remember { mutableStateOf(false) }
    var inventoryError by inventoryErrorState
    // Bumping this reloads the installed application list while the Application settings route is
    // open.
    val inventoryRefreshGenerationState = remember { mutableIntStateOf(0) }
    var inventoryRefreshGeneration by inventoryRefreshGenerationState
    val room101Allowed = state.account.canOpenRoom101
    // If the account loses Room 101 access while that screen is open, it returns to the Freedom
    // screen and clears any settings route.
    LaunchedEffect(room101Allowed) {
        if (!room101Allowed && homeScreen == DesktopHomeScreen.ROOM_101) {
            homeScreen = DesktopHomeScreen.FREEDOM
            settingsRoute = null
        }
    }
    var vpnStateInitialized by remember { mutableStateOf(false) }
    val routingReconnectInProgressState = remember { mutableStateOf(false) }
    var routingReconnectInProgress by routingReconnectInProgressState
    val storageUnavailableState = remember { mutableStateOf(false) }
    var storageUnavailable by storageUnavailableState
    // Written during composition so the launch intent lambdas see the current selection and
    // routing policy. routingPolicy comes only from the parameter; onStateChanged does not refresh
    // it.
    launchProfileHolder.profile = controller.selectedProfile
    launchProfileHolder.trafficLimitBytes = controller.selectedTrafficLimitBytes
    launchProfileHolder.origin = controller.selectedProfileOrigin
    launchProfileHolder.managedLabel = controller.selectedProfileLabel
    launchProfileHolder.profileOverride = controller.selectedProfileRoutingOverride
    launchProfileHolder.routingPolicy = routingPolicy
    val stopShieldSubject = controller.selectedStopShieldSubject
    // StopShield state is derived from the selected subject's origin and the latest verification;
    // with no subject, the origin passed is null.
    val stopShieldState = StopShield.state(stopShieldSubject?.origin, stopShieldStatus.verification)
    val phase9Account = state.account as? FreedomAccountState.Loaded
    // Enrollment may proceed only when the reset code is not RESET_LOCAL_STATE_INVALID and there
    // is no reset phase, the phase is COMPLETE, or the phase is REPLACEMENT for the current
    // managed account. Because && binds tighter than ||, REPLACEMENT for another account gives
    // false.
    val phase9EnrollmentPrerequisites = DesktopPhase9EnrollmentPrerequisites(
        controller.deviceId,
        phase9Account != null,
        phase9Account?.deviceSessionEnrolled ?: false,
        controller.managedAccountScopeId,
        resetView.code != "RESET_LOCAL_STATE_INVALID" && (
            resetView.phase == null ||
                resetView.phase == InstallationResetPhase.COMPLETE ||
                resetView.phase == InstallationResetPhase.REPLACEMENT &&
                resetView.targetAccountId == controller.managedAccountScopeId
            ),
    )
    // Uses the enrollment snapshot only if it belongs to the current managed account; otherwise it
    // passes Dormant, so a snapshot from a previous account is never carried over. The reset check
    // is stricter than for enrollment: REPLACEMENT is not accepted.
    val phase9TargetOnlyPrerequisites = DesktopPhase9TargetOnlyPrerequisites(
        controller.deviceId,
        if (phase9EnrollmentSnapshot.accountId == controller.managedAccountScopeId) {
            phase9EnrollmentSnapshot.state
        } else {
            DesktopPhase9EnrollmentState.Dormant
        },
        controller.managedAccountScopeId,
        resetView.code != "RESET_LOCAL_STATE_INVALID" &&
            (resetView.phase == null || resetView.phase == InstallationResetPhase.COMPLETE),
    )
    // Each focus gain bumps focusSignal; the listener is removed when the window key changes or
    // the composition ends.
    DisposableEffect(window) { focusEffect(window, focusSignalState, this) }
    // Binds the tray toggle and the close request: an exit disconnects under controllerMutex and
    // exits only once the VPN is idle; if not, it calls onExitBlocked and the app stays open. The
    // JVM shutdown hook below disconnects too, within its own time limit.
    DisposableEffect(controller, lifecycleBridge, storageUnavailable) {
        lifecycleEffect(
            lifecycleBridge, onboardingController, scope, storageUnavailableState, controllerMutex, controller,
            exitApplication, onExitBlocked, this,
        )
    }
    DisposableEffect(controller) { shutdownEffect(controller, controllerMutex, this) }
    // Keeps the lifecycle bridge informed of the connection status and whether the freedom screen
    // is shown.
    LaunchedEffect(state.connectionStatus, onboardingState.showFreedomScreen) {
        lifecycleBridge.update(state.connectionStatus, onboardingState.showFreedomScreen)
    }
    // select gives an immediate status for the new subject. Only managed subjects are then
    // refreshed: the first refresh is forced, and later ones wait for the tracker's own schedule.
    LaunchedEffect(stopShieldSubject, stopShieldRefreshGeneration, controller.managedAccountScopeId) {
        stopShieldStatus = stopShieldTracker.select(stopShieldSubject)
        if (stopShieldSubject?.isManaged != true) return@LaunchedEffect
        var force = true
        while (true) {
            stopShieldStatus = stopShieldTracker.refresh(stopShieldSubject, force)
            force = false
            delay(stopShieldTracker.millisUntilNextCheck())
        }
    }
    // Advances the installation reset one step per poll and publishes its view; it restarts on
    // reset actions, focus, account changes and enrollment state changes.
    LaunchedEffect(
        resetGeneration,
        focusSignal,
        controller.managedAccountScopeId,
        phase9EnrollmentSnapshot.state,
    ) {
        while (true) {
            val next = withContext(Dispatchers.IO) { advanceInstallationReset(phase9Composition) }
            // Only the first observation in this composition can open the reset dialog. It opens
            // for a phase other than COMPLETE, or for any error code.
            if (!resetDialogObserved) {
                resetDialogObserved = true
                if (next.phase != null && next.phase != InstallationResetPhase.COMPLETE || next.code != null) {
                    showResetDialog = true
                }
            }
            // A change in phase or code may change whether connections are allowed, so StopShield
            // is re-verified.
            if (resetView.phase != next.phase || resetView.code != next.code) {
                stopShieldRefreshGeneration++
            }
            // An idle observation does not replace an idle view that is already shown.
            val current = resetView
            resetView = if (next.phase == null && next.code == null && current.phase == null && current.code == null) current else next
            // Keeps polling only while the reset is in an active phase: PREPARE, OWNER, FINALIZE
            // or APPLY. Any other phase ends the loop until a key changes.
            if (next.phase !in setOf(
                    InstallationResetPhase.PREPARE,
                    InstallationResetPhase.OWNER,
                    InstallationResetPhase.FINALIZE,
                    InstallationResetPhase.APPLY,
                )
            ) {
                return@LaunchedEffect
            }
            val wait = withContext(Dispatchers.IO) { phase9Composition.installationReset.millisUntilNextAttempt() }
            // With an error code, polling slows to at least 5000 ms. Example: if the poll hint is
            // 1200 ms, it waits 1200 ms with no code and 5000 ms with a code.
            delay(if (next.code == null) wait else maxOf(5000L, wait))
        }
    }
    // Advances enrollment on the IO dispatcher and publishes the snapshot, which feeds the
    // target-only prerequisites. The StopShield source is told of the result and re-verification
    // happens only when it reports a change.
    LaunchedEffect(phase9EnrollmentPrerequisites, focusSignal) {
        while (true) {
            val enrollment = withContext(Dispatchers.IO) {
                phase9EnrollmentLifecycle.trigger(phase9EnrollmentPrerequisites)
            }
            phase9EnrollmentSnapshot = enrollment
            if (phase9StopShieldSource.update(enrollment)) {
                stopShieldRefreshGeneration++
            }
            // Stops when the prerequisites are not ready or no further attempt is scheduled; a
            // change in prerequisites or focus restarts it.
            if (!phase9EnrollmentPrerequisites.ready || enrollment.nextAttemptAt == null) return@LaunchedEffect
            delay(phase9EnrollmentLifecycle.millisUntilNextAttempt())
        }
    }
    // Clears the offer on every restart so that an offer from old prerequisites is never shown.
    LaunchedEffect(phase9TargetOnlyPrerequisites, focusSignal) {
        rollbackOffer = null
        while (true) {
            val target = withContext(Dispatchers.IO) {
                phase9TargetOnlyLifecycle.trigger(phase9TargetOnlyPrerequisites)
            }
            // Only the Prepared, Enforced, RolledBack and Recovered results carry an authority
            // digest; any other result gives null and skips the profile sync.
            val authorityDigest = when (val result = target.result) {
                is WindowsTargetOnlyDeliveryResult.Prepared -> result.status.authorityDigest
                is WindowsTargetOnlyDeliveryResult.Enforced -> result.status.authorityDigest
                is WindowsTargetOnlyDeliveryResult.RolledBack -> result.status.authorityDigest
                is WindowsTargetOnlyDeliveryResult.Recovered -> result.status.authorityDigest
                else -> null
            }
            // Syncs profiles under controllerMutex once per new digest. Example: a repeat digest
            // does nothing, and after a rollback clears the stored digest, the same digest syncs
            // again.
            if (authorityDigest != null && authorityDigest != lastTargetSyncAuthorityDigest) {
                controllerMutex.withLock { controller.syncProfiles() }
                lastTargetSyncAuthorityDigest = authorityDigest
            }
            // A rollback offer is asked for only when the prerequisites are ready.
            rollbackOffer = if (phase9TargetOnlyPrerequisites.ready) {
                withContext(Dispatchers.IO) {
                    phase9Composition.targetDeliveryCoordinator.rollbackOffer(phase9DeviceId)
                }
            } else {
                null
            }
            // Every pass re-verifies StopShield, whatever the result.
            stopShieldRefreshGeneration++
            if (!phase9TargetOnlyPrerequisites.ready || target.nextAttemptAt == null) return@LaunchedEffect
            delay(phase9TargetOnlyLifecycle.millisUntilNextAttempt())
        }
    }
    // Logs each distinct StopShield state code to the diagnostic log.
    LaunchedEffect(stopShieldState) {
        DesktopDiagnosticLog.record(DesktopDiagnosticEvent.STOPSHIELD_STATE, stopShieldState?.code)
    }
    LaunchedEffect(controller) {
        // Each controller change updates the mirrored state and the launch holder, then reconciles
        // onboarding with the new freedom state.
        controller.onStateChanged = { next ->
            state = next
            launchProfileHolder.profile = controller.selectedProfile
            launchProfileHolder.trafficLimitBytes = controller.selectedTrafficLimitBytes
            launchProfileHolder.origin = controller.selectedProfileOrigin
            launchProfileHolder.managedLabel = controller.selectedProfileLabel
            launchProfileHolder.profileOverride = controller.selectedProfileRoutingOverride
            onboardingController.reconcileFreedomState()
        }
        onboardingController.onStateChanged = { onboardingState = it }
        // If loading either controller or onboarding storage fails, storage is marked unavailable.
        // The exit handler and the onboarding, focus and handoff effects check that flag and skip
        // their work.
        val storageLoaded = runCatching {
            controllerMutex.withLock { controller.loadStoredState() }
            onboardingController.loadStoredState()
        }
        if (storageLoaded.isFailure) {
            storageUnavailable = true
            onboardingController.reportStorageUnavailable()
            return@LaunchedEffect
        }
        // First full refresh: account data first, then a temporary pairing connection if
        // onboarding needs one, then VPN state.
        controllerMutex.withLock {
            controller.refreshAccount(updateLoading = false)
            ensurePairingTemporaryConnection(onboardingController.state, controller)
            controller.refreshVpn()
        }
        // Set only after the first VPN refresh, so the routing reconnect effect does not judge a
        // status that has not been loaded yet.
        vpnStateInitialized = true
        onboardingController.reconcileFreedomState()
        // Steady poll: refreshes capability authority and then VPN state under the lock once a
        // second until the composition ends.
        while (true) {
            controllerMutex.withLock {
                controller.refreshCapabilityAuthority()
                controller.refreshVpn()
            }
            delay(1000L)
        }
    }
    LaunchedEffect(serviceUpdater) {
        // User update files are prepared once before the first update check.
        withContext(Dispatchers.IO) { updateUserFiles.cleanupLegacyFiles() }
        while (true) {
            // A failed prepare becomes null and shows the plain current-version state instead of
            // ending the loop.
            var response: UpdateIpcResponse? = withContext(Dispatchers.IO) {
                serviceUpdater.prepare()
            }.getOrNull()
            updateState = response?.toFreedomUpdateState(installedAppVersion)
                ?: FreedomUpdateState(installedVersion = installedAppVersion)
            // Poll quickly while a check or download is running, otherwise every six hours.
            while (response?.state == UpdateState.CHECKING || response?.state == UpdateState.DOWNLOADING) {
                delay(500L)
                response = withContext(Dispatchers.IO) {
                    serviceUpdater.status()
                }.getOrNull()
                updateState = response?.toFreedomUpdateState(installedAppVersion)
                    ?: FreedomUpdateState(installedVersion = installedAppVersion)
            }
            delay(21_600_000L)
        }
    }
    // Loads the bundled suffix data once and parses it on the Default dispatcher; on failure the
    // database stays null and the failure flag is set.
    LaunchedEffect(Unit) {
        val loaded = runCatching {
            val data = readBundledPublicSuffixData()
            withContext(Dispatchers.Default) { PublicSuffixDatabase.parse(data) }
        }
        publicSuffixDatabase = loaded.getOrNull()
        publicSuffixLoadFailed = loaded.isFailure
    }
    // Loads the list only while the Application settings route is open. On failure the previous
    // list is kept and only the error flag is set.
    LaunchedEffect(settingsRoute, inventoryRefreshGeneration) {
        if (settingsRoute != DesktopSettingsRoute.Application) return@LaunchedEffect
        inventoryLoading = true
        inventoryError = false
        val result = withContext(Dispatchers.IO) {
            installedApplicationInventory.scan()
        }
        result.onSuccess { installedApplications = it }
        inventoryError = result.isFailure
        inventoryLoading = false
    }
    // When the lifecycle reports that a requested reconnect has taken effect, it clears the
    // persisted flag. If clearing fails, it shows a message on the controller instead.
    LaunchedEffect(vpnStateInitialized, routingReconnectRequired, state.connectionStatus) {
        if (routingReconnectLifecycle.observe(vpnStateInitialized, routingReconnectRequired, state.connectionStatus) &&
            !onRoutingReconnectRequiredChange(false)
        ) {
            controller.setMessage("VPN \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u043b \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438, \u043d\u043e \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u0445 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
        }
    }
    LaunchedEffect(
        onboardingState.stage,
        onboardingState.pairing?.pairingId,
        onboardingState.pollAfterSeconds,
    ) {
        if (storageUnavailable) return@LaunchedEffect
        // Polls only while pairing is pending and a pairing exists; a new pairing id or poll hint
        // restarts it.
        if (onboardingState.stage != OnboardingStage.PAIRING_PENDING || onboardingState.pairing == null) {
            return@LaunchedEffect
        }
        while (true) {
            // The server hint is clamped to 1 to 30 seconds and waited before each refresh.
            // Example: 0 waits 1000 ms, and 45 waits 30000 ms.
            delay(onboardingState.pollAfterSeconds.coerceIn(1, 30) * 1000L)
            onboardingMutex.withLock { onboardingController.refreshPairing() }
        }
    }
    LaunchedEffect(focusSignal) {
        if (storageUnavailable) return@LaunchedEffect
        // Skips the initial value 0 and the freedom screen. The 750 ms delay means rapid focus
        // changes cancel earlier runs, so only the last one acts.
        if (focusSignal == 0 || onboardingState.showFreedomScreen) return@LaunchedEffect
        delay(750L)
        // Lock order is onboardingMutex, then controllerMutex, the same order used elsewhere.
        onboardingMutex.withLock {
            controllerMutex.withLock {
                ensurePairingTemporaryConnection(onboardingController.state, controller)
            }
            onboardingController.reconcileOnFocus()
        }
    }
    // After an external handoff, waits 1.5 s and refreshes. The flag is cleared only when the
    // refresh reports success, so each later focus change tries again.
    LaunchedEffect(externalRefreshPending, focusSignal) {
        if (storageUnavailable) return@LaunchedEffect
        if (!externalRefreshPending) return@LaunchedEffect
        delay(1500L)
        if (refreshAfterExternalHandoff(controller, controllerMutex)) {
            externalRefreshPending = false
        }
    }
    // The QR matrix is rebuilt only when the payload changes, and is null without a pairing.
    val qrCode = remember(onboardingState.pairing?.qrPayload) {
        onboardingState.pairing?.qrPayload?.let { desktopQrCodeMatrix(it) }
    }
    // Reconnects only when a reconnect is required and none is already running.
    val requestRoutingReconnect: () -> Unit = remember(
        routingReconnectRequired,
        scope,
        controller,
        controllerMutex,
        routingReconnectLifecycle,
        onRoutingReconnectRequiredChange,
    ) {
        {
            launchRoutingReconnect(
                routingReconnectRequired, scope, routingReconnectInProgressState, controller, controllerMutex,
                routingReconnectLifecycle, onRoutingReconnectRequiredChange,
            )
        }
    }
    // All state and callbacks go down to DesktopFreedomHome; the rollback dialog below is drawn
    // after it, so it appears over the home content.
    Stop1984FreedomTheme {
        DesktopFreedomHome(
            room101Allowed, routingPolicy, routingReconnectRequired, stopShieldState, scope, controllerMutex,
            controller, onRoutingPolicyChange, sendDiagnosticLogs, serviceUpdater, exitApplication,
            requestRoutingReconnect, diagnosticsAutoUpload, onDiagnosticsAutoUploadChange, closeToTray,
            onCloseToTrayChange, window, onRoutingReconnectRequiredChange, qrCode, onboardingController,
            onboardingMutex, runResetAction, phase9Composition, onboardingStateState, settingsRouteState,
            homeScreenState, stateState, updateStateState, routingReconnectInProgressState, rollbackOfferState,
            phase9TargetOnlyPrerequisites, rollbackBusyState, rollbackConfirmationState, requestedSplitModeState,
            applicationReturnsToSettingsState, externalRefreshPendingState, focusSignalState, stopShieldStatusState,
            stopShieldRefreshGenerationState, installedAppVersion, showResetDialogState, diagnosticsSendingState,
            installedApplicationsState, inventoryLoadingState, inventoryErrorState, publicSuffixDatabaseState,
            inventoryRefreshGenerationState, publicSuffixLoadFailedState, storageUnavailableState, resetViewState,
            resetBusyState, resetGenerationState,
        )
    }
    // While the offer is held, confirming does nothing during an earlier rollback or once a newer
    // offer replaced it; dismissing only clears the confirmation.
    rollbackConfirmation?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { rollbackConfirmation = null },
            confirmButton = {
                rollbackButton(
                    confirmation, phase9TargetOnlyPrerequisites, scope, controllerMutex, phase9Composition,
                    controller, rollbackConfirmationState, rollbackBusyState, rollbackOfferState,
                    lastTargetSyncAuthorityDigestState, stopShieldRefreshGenerationState, focusSignalState,
                )
            },
            dismissButton = { dismissRollbackButton(rollbackConfirmationState) },
            title = { Text("\u041e\u0442\u043a\u0430\u0442\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438?") },
            text = { Text("\u0411\u0443\u0434\u0443\u0442 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438.") },
        )
    }
}

/*
 * Renders the whole visible desktop UI from one composable. Every piece of state comes in as a
 * MutableState or MutableIntState holder, and every side effect as a callback or as a coroutine
 * scope paired with a mutex. Until the onboarding state allows the freedom screen, only onboarding
 * is shown. After that, the settings route picks the screen, and with no route set, the home
 * screen choice picks between the freedom and room 101 screens. Callbacks write back into the same
 * holders, so changing the route or home screen value is what switches screens on the next
 * recomposition, and the reset dialog is drawn over any of them while its flag is set.
 */
// Composable content of the desktop app: onboarding, the home and room 101 screens,
// the settings routes and the reset dialog, plus the callbacks each of them is given.
@Composable
internal fun DesktopFreedomHome(
    room101Allowed: Boolean,
    routingPolicy: RoutingPolicy,
    routingReconnectRequired: Boolean,
    stopShieldState: StopShieldState?,
    scope: CoroutineScope,
    controllerMutex: Mutex,
    controller: FreedomController,
    onRoutingPolicyChange: (RoutingPolicy, Boolean) -> Boolean,
    sendDiagnosticLogs: () -> Unit,
    serviceUpdater: DesktopServiceUpdater,
    exitApplication: () -> Unit,
    requestRoutingReconnect: () -> Unit,
    diagnosticsAutoUpload: Boolean,
    onDiagnosticsAutoUploadChange: (Boolean) -> Unit,
    closeToTray: Boolean,
    onCloseToTrayChange: (Boolean) -> Unit,
    window: Window,
    onRoutingReconnectRequiredChange: (Boolean) -> Boolean,
    qrCode: QrCodeMatrix?,
    onboardingController: OnboardingController,
    onboardingMutex: Mutex,
    runResetAction: (suspend () -> InstallationResetView) -> Unit,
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
    rollbackConfirmationDelegate: MutableState<WindowsTargetOnlyRollbackOffer?>,
    requestedSplitModeDelegate: MutableState<SplitTunnelingMode?>,
    applicationReturnsToSettingsDelegate: MutableState<Boolean>,
    externalRefreshPendingDelegate: MutableState<Boolean>,
    focusSignalDelegate: MutableState<Int>,
    stopShieldStatusDelegate: MutableState<StopShieldStatus>,
    stopShieldRefreshGenerationDelegate: MutableIntState,
    installedAppVersion: String,
    showResetDialogDelegate: MutableState<Boolean>,
    diagnosticsSendingDelegate: MutableState<Boolean>,
    installedApplicationsDelegate: MutableState<List<InstalledApplication>>,
    inventoryLoadingDelegate: MutableState<Boolean>,
    inventoryErrorDelegate: MutableState<Boolean>,
    publicSuffixDatabaseDelegate: MutableState<PublicSuffixDatabase?>,
    inventoryRefreshGenerationDelegate: MutableIntState,
    publicSuffixLoadFailedDelegate: MutableState<Boolean>,
    storageUnavailableDelegate: MutableState<Boolean>,
    resetViewDelegate: MutableState<InstallationResetView>,
    resetBusyDelegate: MutableState<Boolean>,
    resetGenerationDelegate: MutableIntState,
) {
    // Onboarding replaces every other screen while showFreedomScreen on the onboarding state
    // is false, but the reset dialog block after this if/else still runs
    // in both branches.
    if (!onboardingStateDelegate.value.showFreedomScreen) {
        val onboardingState = onboardingStateDelegate.value
        // remember keyed on the controller, scope and mutex keeps one lambda across
        // recompositions, and the holders it captures are read when an action runs rather than
        // when the lambda is built, so reusing it never freezes their values.
        val onboardingAction = remember(onboardingController, scope, onboardingMutex) {
            { action: OnboardingAction ->
                launchOnboardingAction(onboardingController, scope, storageUnavailableDelegate, onboardingMutex, focusSignalDelegate, action)
            }
        }
        OnboardingScreen(onboardingState, qrCode, onboardingAction)
    } else {
        val currentSettingsRoute = settingsRouteDelegate.value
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
                    val applyProfileOverride = remember(scope, profile, routingReconnectRequired, onRoutingReconnectRequiredChange, controllerMutex, controller) {
                        { override: ProfileRoutingOverride ->
                            onProfileRoutingOverride(scope, profile, routingReconnectRequired, onRoutingReconnectRequiredChange, controller, stateDelegate, controllerMutex, settingsRouteDelegate, override)
                        }
                    }
                    // Writing null to the route leaves settings entirely and falls to the null
                    // branch, which shows the freedom or room 101 screen, not a list of profiles.
                    val closeSettings = remember {
                        { settingsRouteDelegate.value = null }
                    }
                    ProfileRoutingSettingsScreen(
                        profile = profile,
                        policy = routingPolicy,
                        publicSuffixDatabase = publicSuffixDatabaseDelegate.value,
                        publicSuffixLoadFailed = publicSuffixLoadFailedDelegate.value,
                        onApply = applyProfileOverride,
                        onBack = closeSettings,
                    )
                } else {
                    // All three writes happen in one click: the requested split mode is cleared
                    // and applicationReturnsToSettings is set to true before the route switches to
                    // Application, so that screen opens with no requested split mode.
                    val openApplicationSettings = remember {
                        {
                            requestedSplitModeDelegate.value = null
                            applicationReturnsToSettingsDelegate.value = true
                            settingsRouteDelegate.value = DesktopSettingsRoute.Application
                        }
                    }
                    val clearSettingsRoute = remember {
                        { settingsRouteDelegate.value = null }
                    }
                    RoutingSettingsHomeScreen(
                        closeToTrayOnClose = closeToTray,
                        reconnectRequired = routingReconnectRequired,
                        reconnectInProgress = routingReconnectInProgressDelegate.value,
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
                val desktopHomeScreen = if (homeScreenDelegate.value == DesktopHomeScreen.ROOM_101 && !room101Allowed) {
                    DesktopHomeScreen.FREEDOM
                } else homeScreenDelegate.value
                when (desktopHomeScreen) {
                    DesktopHomeScreen.FREEDOM -> {
                        val desktopFreedomScreenState = stateDelegate.value
                        val updateState = updateStateDelegate.value
                        // Overlays the routing policy and reconnect flags onto the stored screen
                        // state, so FreedomScreen always shows the policy passed in;
                        // activeRuleCount adds application and domain rules, so 3 applications and
                        // 2 domains give 5.
                        val freedomScreenState = desktopFreedomScreenState.copy(
                            splitTunnelEnabled = routingPolicy.splitEnabled,
                            splitTunnelMode = routingPolicy.splitMode,
                            splitTunnelRulesCount = routingPolicy.activeRules.applications.size + routingPolicy.activeRules.domains.size,
                            settingsReconnectRequired = routingReconnectRequired,
                            settingsReconnectInProgress = routingReconnectInProgressDelegate.value,
                            update = updateState,
                        )
                        val offer = rollbackOfferDelegate.value
                        // The rollback is offered only when an offer exists, the phase 9
                        // prerequisites are ready, the VPN status is IDLE and no rollback is busy;
                        // if any check fails it becomes null.
                        val rollbackOffer = if (offer != null &&
                            phase9TargetOnlyPrerequisites.ready &&
                            stateDelegate.value.connectionStatus == VpnConnectionStatus.IDLE &&
                            !rollbackBusyDelegate.value
                        ) offer else null
                        // A null rollbackOffer leaves rollbackAction null, so FreedomScreen
                        // receives no rollback callback; remember(it) rebuilds the lambda whenever
                        // a different offer arrives.
                        val rollbackAction = rollbackOffer?.let {
                            remember(it) { { showRollbackConfirmation(it, rollbackConfirmationDelegate) } }
                        }
                        // routingPolicy and onRoutingPolicyChange are in the key so every action
                        // sees the policy of the current composition; the remaining holders are
                        // captured once and read at call time.
                        val freedomAction = remember(scope, controllerMutex, controller, routingPolicy, onRoutingPolicyChange) {
                            { action: FreedomAction ->
                                handleFreedomAction(scope, routingPolicy, onRoutingPolicyChange, controller, settingsRouteDelegate, controllerMutex, homeScreenDelegate, requestedSplitModeDelegate, applicationReturnsToSettingsDelegate, stateDelegate, externalRefreshPendingDelegate, focusSignalDelegate, action)
                            }
                        }
                        val openOwnerApprovalAction = remember(controller) {
                            { openOwnerApproval(controller, stopShieldStatusDelegate, focusSignalDelegate) }
                        }
                        // Each press starts a new coroutine in scope with the block from
                        // runSyncProfiles, which is given the mutex, the controller and
                        // the StopShield refresh generation holder; the returned Job is not kept.
                        val syncProfilesAction: () -> Unit = remember(scope, controllerMutex, controller) {
                            {
                                scope.launch { runSyncProfiles(controllerMutex, controller, stopShieldRefreshGenerationDelegate) }
                            }
                        }
                        // Keyed on scope, controller, mutex, updater and exitApplication;
                        // installedAppVersion and updateStateDelegate are captured from the
                        // composition in which the lambda was first built.
                        val installUpdate = remember(scope, controller, controllerMutex, serviceUpdater, exitApplication) {
                            {
                                handleUpdateAction(installedAppVersion, scope, updateStateDelegate, controller, controllerMutex, exitApplication, serviceUpdater)
                            }
                        }
                        val dismissUpdateAction = remember {
                            {
                                dismissUpdate(installedAppVersion, updateStateDelegate)
                            }
                        }
                        // Only sets the reset flag to true; the dialog itself is composed by the
                        // block after the when.
                        val showResetDialog = remember { { showResetDialogDelegate.value = true } }
                        // Credential removal from this screen goes through the reset dialog,
                        // because onRemoveSelectedCredential only opens it.
                        FreedomScreen(
                            state = freedomScreenState,
                            stopShield = stopShieldState,
                            onAction = freedomAction,
                            onOpenOwnerApproval = openOwnerApprovalAction,
                            onRefreshProfile = syncProfilesAction,
                            onSendDiagnosticLogs = sendDiagnosticLogs,
                            onInstallUpdate = installUpdate,
                            onDismissUpdate = dismissUpdateAction,
                            onReconnect = requestRoutingReconnect,
                            onRemoveSelectedCredential = showResetDialog,
                            onRollbackCredential = rollbackAction,
                        )
                    }
                    // Room 101 copies only the reconnect flags onto the stored state, so its split
                    // fields are whatever the stored state holds, not the current routing policy.
                    DesktopHomeScreen.ROOM_101 -> {
                        val diagnosticsSending = diagnosticsSendingDelegate.value
                        val storedScreenState = stateDelegate.value
                        val room101ScreenState = storedScreenState.copy(
                            settingsReconnectRequired = routingReconnectRequired,
                            settingsReconnectInProgress = routingReconnectInProgressDelegate.value,
                        )
                        // Managed profiles are read from the controller on each recomposition
                        // instead of from a holder.
                        val managedProfileRoutingSettings = controller.managedProfileRoutingSettings
                        val stopShieldDetails = stopShieldStatusDelegate.value.details
                        // Unlike the freedom screen's launch callback, the block from
                        // refreshFreedomAccountLocked gets only the mutex and the controller, with
                        // no refresh generation holder.
                        val refreshAccountAction: () -> Unit = remember(scope, controllerMutex, controller) {
                            {
                                scope.launch { refreshFreedomAccountLocked(controllerMutex, controller) }
                            }
                        }
                        val selectProfile = remember(scope, controllerMutex, controller) {
                            { label: String ->
                                launchManagedProfileSwitch(scope, controllerMutex, controller, label)
                            }
                        }
                        // The label goes with the route holder to
                        // openProfileSettings, so this callback can change the
                        // settings route.
                        val editProfileRouting = remember {
                            { label: String ->
                                openProfileSettings(settingsRouteDelegate, label)
                            }
                        }
                        // Opens the Home settings route while leaving the home screen choice as it
                        // is, so clearing the route later lands back on room 101.
                        val goToRouting = remember {
                            { settingsRouteDelegate.value = DesktopSettingsRoute.Home }
                        }
                        // Switches the home screen to FREEDOM; the route is already null here, so
                        // the next recomposition draws the freedom screen.
                        val goToFreedom = remember {
                            { homeScreenDelegate.value = DesktopHomeScreen.FREEDOM }
                        }
                        Room101Screen(
                            state = room101ScreenState,
                            managedProfiles = managedProfileRoutingSettings,
                            stopShield = stopShieldState,
                            stopShieldDetails = stopShieldDetails,
                            onRefreshStopShield = refreshAccountAction,
                            onSelectProfile = selectProfile,
                            onEditProfileRouting = editProfileRouting,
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
                        requestedSplitModeDelegate.value = null
                        applicationReturnsToSettingsDelegate.value = true
                        settingsRouteDelegate.value = DesktopSettingsRoute.Application
                    }
                }
                val clearSettingsRoute = remember {
                    { settingsRouteDelegate.value = null }
                }
                RoutingSettingsHomeScreen(
                    closeToTrayOnClose = closeToTray,
                    reconnectRequired = routingReconnectRequired,
                    reconnectInProgress = routingReconnectInProgressDelegate.value,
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
                val requestedSplitMode = requestedSplitModeDelegate.value
                val installedApplications = installedApplicationsDelegate.value
                val installedApplicationsLoading = inventoryLoadingDelegate.value
                val installedApplicationsError = inventoryErrorDelegate.value
                val publicSuffixDatabase = publicSuffixDatabaseDelegate.value
                val refreshInstalledApplications = remember {
                    {
                        // Only increments the inventory refresh counter by one, for example 4 to
                        // 5; no inventory is loaded here.
                        inventoryRefreshGenerationDelegate.intValue = inventoryRefreshGenerationDelegate.intValue + 1
                    }
                }
                // Keyed on window so the picker is always given the current AWT window.
                val pickExecutable = remember(window) { { DesktopExecutablePicker.pick(window) } }
                // The helper receives both the policy this screen was opened with and the edited
                // policy passed to onApply, along with the holders it may reset.
                val saveApplicationPolicy = remember(routingPolicy, onRoutingPolicyChange) {
                    { policy: RoutingPolicy ->
                        onRoutingPolicyUpdated(routingPolicy, onRoutingPolicyChange, stateDelegate, requestedSplitModeDelegate, applicationReturnsToSettingsDelegate, settingsRouteDelegate, policy)
                    }
                }
                // The helper gets the split mode, return-to-settings and route holders, so backing
                // out can clear them without touching the policy.
                val cancelApplicationPolicy = remember {
                    {
                        clearSplitRequest(requestedSplitModeDelegate, applicationReturnsToSettingsDelegate, settingsRouteDelegate)
                    }
                }
                ApplicationDefaultsSettingsScreen(
                    policy = appRouting,
                    requestedSplitMode = requestedSplitMode,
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
            view = resetViewDelegate.value,
            currentAccount = controller.managedAccountScopeId,
            busy = resetBusyDelegate.value,
            onBegin = remember(runResetAction, phase9Composition) {
                { targetAccountId: Long? -> if (targetAccountId != null) runReset(runResetAction, phase9Composition, targetAccountId) }
            },
            onCancel = remember(runResetAction, phase9Composition) {
                { runResetAction { cancelInstallationReset(phase9Composition) } }
            },
            onPoll = remember(scope, controllerMutex, controller) {
                { pollInstallationReset(scope, resetViewDelegate, controllerMutex, controller, resetGenerationDelegate) }
            },
            onOpenApproval = remember(controller) {
                { url: String -> openTelegramBinding(controller, focusSignalDelegate, url) }
            },
            onRelink = remember(scope, controllerMutex, controller) {
                { scope.launch { startDeviceLinkLocked(controllerMutex, controller, externalRefreshPendingDelegate, focusSignalDelegate) } }
            },
            onDismiss = remember { { showResetDialogDelegate.value = false } },
        )
    }
}

/*
 * Connects the freedom screen's buttons and callbacks to the Compose state holders and controllers
 * that drive the desktop UI. Quick navigation and routing edits run directly on the caller's
 * thread and write MutableState holders. Controller, onboarding, update and rollback work is
 * launched in the given coroutine scope, and each launch is handed the shared mutex for its
 * controller. Settings navigation depends on three holders working together: the requested split
 * mode, the returns-to-settings flag and the settings route. A routing change is saved through the
 * onRoutingPolicyChange callback, and a false result from it means the save failed.
 */
// The functions here handle the actions, callbacks and composable buttons of the
// freedom screen: routing changes, update flow, rollback confirmation and reset.

private fun showRollbackConfirmation(
    offer: WindowsTargetOnlyRollbackOffer,
    rollbackConfirmation: MutableState<WindowsTargetOnlyRollbackOffer?>,
) {
    // Storing a non-null offer in rollbackConfirmation is the only effect. confirmRollback and
    // dismissRollbackButton both clear it back to null.
    rollbackConfirmation.value = offer
}

/**
 * Dispatches on the action type and mutates no state itself. Every write goes through the setter
 * helpers or the launched suspend functions. Any action without its own branch goes to
 * handleFreedomActionFallback.
 */
private fun handleFreedomAction(
    scope: CoroutineScope,
    routingPolicy: RoutingPolicy,
    onRoutingPolicyChange: (RoutingPolicy, Boolean) -> Boolean,
    controller: FreedomController,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
    controllerMutex: Mutex,
    homeScreen: MutableState<DesktopHomeScreen>,
    requestedSplitMode: MutableState<SplitTunnelingMode?>,
    applicationReturnsToSettings: MutableState<Boolean>,
    state: MutableState<FreedomScreenState>,
    externalRefreshPending: MutableState<Boolean>,
    focusSignal: MutableState<Int>,
    action: FreedomAction,
) {
    when (action) {
        FreedomAction.OpenSettings -> settingsRoute.value = DesktopSettingsRoute.Home
        FreedomAction.OpenRoom101 -> scope.launch { handleFreedomAction(controllerMutex, controller, action, homeScreen) }
        FreedomAction.OpenSplitTunnelSettings -> {
            // Seeds the requested mode with the policy's current mode and clears the
            // returns-to-settings flag. A later successful save in clearSplitRequest therefore
            // closes settings instead of going back to Home.
            requestedSplitMode.value = routingPolicy.splitMode
            applicationReturnsToSettings.value = false
            settingsRoute.value = DesktopSettingsRoute.Application
        }
        is FreedomAction.SetSplitTunnel -> {
            // The policy's current split mode is kept and only the enabled flag changes. A null
            // result from withConfiguredSplit opens application settings instead of saving
            // anything.
            val updatedPolicy = routingPolicy.withConfiguredSplit(action.enabled, routingPolicy.splitMode)
            if (updatedPolicy == null) {
                requestedSplitMode.value = routingPolicy.splitMode
                applicationReturnsToSettings.value = false
                settingsRoute.value = DesktopSettingsRoute.Application
            } else {
                // Nothing is saved when the rebuilt policy equals the current one. For example,
                // re-sending the enabled value already in effect makes no callback call and shows
                // no message. The reconnect flag comes from the connection status at click time.
                if (updatedPolicy != routingPolicy &&
                    !onRoutingPolicyChange(
                        updatedPolicy,
                        routingChangeRequiresReconnect(state.value.connectionStatus),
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
            val updatedPolicy = routingPolicy.withConfiguredSplit(enabled = true, mode = action.mode)
            if (updatedPolicy == null) {
                requestedSplitMode.value = action.mode
                applicationReturnsToSettings.value = false
                settingsRoute.value = DesktopSettingsRoute.Application
            } else {
                if (updatedPolicy != routingPolicy &&
                    !onRoutingPolicyChange(
                        updatedPolicy,
                        routingChangeRequiresReconnect(state.value.connectionStatus),
                    )
                ) {
                    controller.setMessage("Не удалось сохранить режим Split Tun")
                }
            }
        }
        else -> scope.launch { handleFreedomEffect(controllerMutex, controller, action, homeScreen, externalRefreshPending, focusSignal) }
    }
}

/**
 * The focus signal works as a counter. Each successful external open adds one, so observers see a
 * new value every time, even after repeated opens. A null URL and a failed open show the same
 * message.
 */
private fun openOwnerApproval(controller: FreedomController, stopShieldStatus: MutableState<StopShieldStatus>, focusSignal: MutableState<Int>) {
    val url = stopShieldStatus.value.ownerApprovalUrl
    if (url != null && openExternalUrl(url)) focusSignal.value = focusSignal.value + 1
    else controller.setMessage("Не удалось открыть подтверждение устройства в Telegram")
}

private fun handleUpdateAction(
    installedAppVersion: String,
    scope: CoroutineScope,
    updateState: MutableState<FreedomUpdateState>,
    controller: FreedomController,
    controllerMutex: Mutex,
    exitApplication: () -> Unit,
    serviceUpdater: DesktopServiceUpdater,
) {
    // The version is read once, but the status is read again for each branch. MANUAL opens the
    // external page whatever the version is. AVAILABLE starts an update only with a non-blank
    // version. AVAILABLE with a blank version, or any other status, becomes an ERROR state that
    // carries only the installed version.
    val version = updateState.value.version
    when {
        updateState.value.status == FreedomUpdateStatus.MANUAL ->
            openExternalUrl("https://updates.example/")
        updateState.value.status == FreedomUpdateStatus.AVAILABLE && version.isNotBlank() -> {
            scope.launch { DesktopFreedomInstallUpdate(version, installedAppVersion, controller, controllerMutex, exitApplication, updateState, serviceUpdater)() }
        }
        else -> updateState.value = FreedomUpdateState(status = FreedomUpdateStatus.ERROR, installedVersion = installedAppVersion)
    }
}

private fun dismissUpdate(installedAppVersion: String, updateState: MutableState<FreedomUpdateState>) {
    // Resets the update state to the defaults and keeps only the installed version. Any pending
    // version or error is dropped.
    updateState.value = FreedomUpdateState(installedVersion = installedAppVersion)
}

private fun launchManagedProfileSwitch(scope: CoroutineScope, controllerMutex: Mutex, controller: FreedomController, label: String) {
    // Launches the profile switch without waiting for it. The mutex is passed along with the label,
    // so the switch is handled with the same mutex as other controller work.
    scope.launch { switchManagedProfile(controllerMutex, controller, label) }
}

private fun openProfileSettings(
    settingsRoute: MutableState<DesktopSettingsRoute?>,
    profileLabel: String,
) {
    // Opens settings on the profile route built from profileLabel.
    settingsRoute.value = DesktopSettingsRoute.Profile(profileLabel)
}

private fun onRoutingPolicyUpdated(
    routingPolicy: RoutingPolicy,
    onRoutingPolicyChange: (RoutingPolicy, Boolean) -> Boolean,
    state: MutableState<FreedomScreenState>,
    requestedSplitMode: MutableState<SplitTunnelingMode?>,
    applicationReturnsToSettings: MutableState<Boolean>,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
    updated: RoutingPolicy,
): Boolean {
    // This always calls onRoutingPolicyChange, even for an unchanged policy, unlike
    // handleFreedomAction. An unchanged policy is still saved, but never asks for a reconnect.
    val requiresReconnect = updated != routingPolicy &&
        routingChangeRequiresReconnect(state.value.connectionStatus)
    val saved = onRoutingPolicyChange(updated, requiresReconnect)
    // The split request is cleared only after a successful save. On failure the user stays on the
    // current settings route with the requested mode kept.
    if (saved) clearSplitRequest(requestedSplitMode, applicationReturnsToSettings, settingsRoute)
    return saved
}

private fun clearSplitRequest(
    requestedSplitMode: MutableState<SplitTunnelingMode?>,
    applicationReturnsToSettings: MutableState<Boolean>,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
) {
    // After the requested mode is cleared, the route goes to Home if application settings were
    // opened from the settings home. Otherwise the null route closes settings completely.
    requestedSplitMode.value = null
    settingsRoute.value =
        if (applicationReturnsToSettings.value) {
            DesktopSettingsRoute.Home
        } else {
            null
        }
}

private fun onProfileRoutingOverride(
    scope: CoroutineScope,
    profile: ManagedProfileRoutingSettings,
    routingReconnectRequired: Boolean,
    onRoutingReconnectRequiredChange: (Boolean) -> Boolean,
    controller: FreedomController,
    state: MutableState<FreedomScreenState>,
    controllerMutex: Mutex,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
    profileOverride: ProfileRoutingOverride,
) {
    // The current reconnect flag and its change callback are taken when the call is made and
    // passed to saveProfileRouting. That function decides whether the flag changes.
    scope.launch {
        saveProfileRouting(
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

private fun launchOnboardingAction(
    onboardingController: OnboardingController,
    scope: CoroutineScope,
    storageUnavailable: MutableState<Boolean>,
    onboardingMutex: Mutex,
    focusSignal: MutableState<Int>,
    action: OnboardingAction,
) {
    // Unavailable storage is checked before anything is launched. In that case no coroutine
    // starts, and the controller only reports the condition.
    if (storageUnavailable.value) {
        onboardingController.reportStorageUnavailable()
        return
    }
    scope.launch { handleOnboardingActionLocked(onboardingMutex, action, onboardingController, focusSignal) }
}

private fun runReset(
    runResetAction: (suspend () -> InstallationResetView) -> Unit,
    phase9Composition: DesktopPhase9Composition,
    target: Long,
) {
    // Only wraps beginInstallationReset in a suspend lambda. runResetAction decides how and when that lambda
    // runs.
    runResetAction {
        beginInstallationReset(phase9Composition, target)
    }
}

private fun pollInstallationReset(
    scope: CoroutineScope,
    resetView: MutableState<InstallationResetView>,
    controllerMutex: Mutex,
    controller: FreedomController,
    resetGeneration: MutableIntState,
) {
    // A controller refresh runs only for the REPLACEMENT and COMPLETE phases.
    if (resetView.value.phase == InstallationResetPhase.REPLACEMENT ||
        resetView.value.phase == InstallationResetPhase.COMPLETE
    ) {
        scope.launch { refreshFreedomAccountLocked(controllerMutex, controller) }
    }
    // The generation goes up after every completion, whatever the phase. For example, 3 becomes 4,
    // so anything keyed on the generation runs again.
    resetGeneration.intValue += 1
}

private fun openTelegramBinding(
    controller: FreedomController,
    focusSignal: MutableState<Int>,
    url: String,
) {
    // Same pattern as openOwnerApproval, except that the URL is supplied by the caller and so is
    // never null.
    if (openExternalUrl(url)) {
        focusSignal.value = focusSignal.value + 1
    } else {
        controller.setMessage("Не удалось открыть подтверждение перепривязки в Telegram")
    }
}

@Composable
private fun rollbackButton(
    confirmation: WindowsTargetOnlyRollbackOffer,
    phase9TargetOnlyPrerequisites: DesktopPhase9TargetOnlyPrerequisites,
    scope: CoroutineScope,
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
    scope: CoroutineScope,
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
    rollbackConfirmation.value = null
    // The rollback starts only if no rollback is already running, the live offer still equals the
    // offer that was shown, and the prerequisites are ready. A newer offer that replaced the shown
    // one makes the click do nothing.
    if (
        !rollbackBusy.value &&
        rollbackOffer.value == confirmation &&
        phase9TargetOnlyPrerequisites.ready
    ) {
        // Busy is set to true on the caller's thread before the launch. A second click arriving
        // before the coroutine starts is therefore rejected by the guard above.
        rollbackBusy.value = true
        scope.launch {
            // rollbackBusy is passed in, so DesktopRollbackJob is the only holder of this
            // busy flag once it has been set.
            DesktopRollbackJob(
                controllerMutex, controller, phase9Composition, confirmation,
                lastTargetSyncAuthorityDigest, stopShieldRefreshGeneration,
                focusSignal, rollbackBusy,
            ).run()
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
        onClick = remember { { rollbackConfirmation.value = null } },
    ) { Text("Не сейчас") }
}

/*
 * Bridges the desktop window, the JVM and the operating system to the shared freedom and
 * onboarding controllers of a Compose UI. Effect builders pair each setup step (diagnostics start,
 * a focus listener, lifecycle callbacks, a shutdown hook) with a dispose step, and are meant to
 * run inside Compose disposable effects. Actions that start background work set a busy flag in a
 * MutableState before launching a coroutine, so repeated clicks are ignored until that flag
 * clears. Controller work is handed to helpers together with one shared Mutex, and the many small
 * accessors only read or write the Compose state holders.
 */
/**
 * Returns true once a browser launch was handed off, not once a page opened. The Desktop API is
 * tried first, then rundll32 on Windows, then xdg-open. A malformed URL makes URI.create throw,
 * and any failure, including a missing command, yields false.
 */
internal fun openExternalUrl(url: String): Boolean = try {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI.create(url))
    } else if (System.getProperty("os.name").contains("Windows", ignoreCase = true)) {
        ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start()
    } else {
        ProcessBuilder("xdg-open", url).start()
    }
    true
} catch (e: Throwable) {
    false
}

// Only pairing codes and pairing links are allowed onto the clipboard.
internal fun copyPublicPairingText(
    value: String,
    clipboardWriter: (String) -> Unit = { text ->
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        clipboard.setContents(StringSelection(text), null)
    },
): Boolean {
    // Codes are two groups of four characters with a hyphen, such as ABCD-2345, drawn from an
    // alphabet without I, O, 0 or 1. Links carry exactly 43 URL-safe base64 characters. Anything
    // else returns false before the clipboard is touched.
    val looksPublic = value.matches(Regex("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")) ||
        value.matches(Regex("https://pairing\\.example/pair/[A-Za-z0-9_-]{43}"))
    if (!looksPublic) return false
    // A clipboard failure, such as a headless environment or a busy system clipboard, returns
    // false instead of throwing.
    return runCatching { clipboardWriter(value) }.isSuccess
}

/**
 * Unset, empty and whitespace-only variables all become null, and set values come back trimmed.
 */
private fun env(name: String): String? =
    System.getenv(name)?.trim()?.takeIf(String::isNotBlank)

private fun ignoreFlag(value: Boolean) = Unit

private fun diagnosticsEffect(
    diagnostics: DesktopDiagnostics?,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Starts collection when the effect enters and stops it on dispose; a null diagnostics object
    // makes both steps no-ops.
    diagnostics?.start()
    return effectScope.onDispose { diagnostics?.stop() }
}

private fun diagnosticsAction(
    diagnostics: DesktopDiagnostics?,
    controller: FreedomController,
    scope: CoroutineScope,
    diagnosticsSending: MutableState<Boolean>,
) {
    // With no diagnostics object, the user gets a message instead of a send.
    if (diagnostics == null) {
        controller.setMessage("Диагностика недоступна: проверьте адрес сборщика")
    } else if (!diagnosticsSending.readDiagnosticsSending()) {
        // The flag is raised before launching, so a second click before the coroutine runs is also
        // ignored. Nothing here lowers it again; that is left to sendDiagnosticLogs, which
        // receives the flag.
        diagnosticsSending.writeDiagnosticsSending(true)
        scope.launch {
            sendDiagnosticLogs(controller, diagnostics, diagnosticsSending)
        }
    }
}

/**
 * These accessors only read or write Compose state; reads inside composition subscribe the caller
 * to changes, and writes schedule recomposition.
 */
private fun MutableState<FreedomScreenState>.readScreenState(): FreedomScreenState = value

private fun MutableState<OnboardingState>.readOnboardingState(): OnboardingState = value

private fun MutableState<StopShieldStatus>.readStopShieldStatus(): StopShieldStatus = value

private fun MutableIntState.readStopShieldRefreshGeneration(): Int = intValue

private fun MutableState<DesktopPhase9EnrollmentSnapshot>.readPhase9EnrollmentSnapshot(): DesktopPhase9EnrollmentSnapshot = value

private fun MutableState<Boolean>.readDiagnosticsSending(): Boolean = value

private fun MutableState<Boolean>.writeDiagnosticsSending(value: Boolean) {
    this.value = value
}

private fun MutableState<WindowsTargetOnlyRollbackOffer?>.readRollbackOffer(): WindowsTargetOnlyRollbackOffer? = value

private fun MutableState<WindowsTargetOnlyRollbackOffer?>.readRollbackConfirmation(): WindowsTargetOnlyRollbackOffer? = value

private fun MutableState<WindowsTargetOnlyRollbackOffer?>.writeRollbackConfirmation(offer: WindowsTargetOnlyRollbackOffer?) {
    value = offer
}

private fun MutableState<Boolean>.readRollbackBusy(): Boolean = value

private fun MutableState<Boolean>.writeRollbackBusy(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readExternalRefreshPending(): Boolean = value

private fun MutableState<Int>.readFocusSignal(): Int = value

private fun MutableState<Int>.writeFocusSignal(value: Int) {
    this.value = value
}

private fun MutableState<FreedomUpdateState>.readUpdateState(): FreedomUpdateState = value

private fun MutableState<FreedomUpdateState>.writeUpdateState(state: FreedomUpdateState) {
    value = state
}

private fun MutableState<DesktopHomeScreen>.readHomeScreen(): DesktopHomeScreen = value

private fun MutableState<DesktopHomeScreen>.writeHomeScreen(screen: DesktopHomeScreen) {
    value = screen
}

private fun MutableState<InstallationResetView?>.readResetView(): InstallationResetView? = value

private fun MutableState<Boolean>.writeShowResetDialog(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readResetBusy(): Boolean = value

private fun MutableState<Boolean>.writeResetBusy(value: Boolean) {
    this.value = value
}

private fun MutableIntState.readResetGeneration(): Int = intValue

private fun MutableIntState.writeResetGeneration(value: Int) {
    intValue = value
}

private fun launchResetAction(
    scope: CoroutineScope,
    resetBusy: MutableState<Boolean>,
    resetView: MutableState<InstallationResetView?>,
    resetGeneration: MutableIntState,
    action: suspend () -> InstallationResetView,
) {
    // Same guard as diagnostics: busy is set synchronously, so only one reset action runs at a
    // time. runResetAction receives the flag along with the view and generation counter.
    if (resetBusy.readResetBusy()) return
    resetBusy.writeResetBusy(true)
    scope.launch {
        runResetAction(action, resetView, resetGeneration, resetBusy)
    }
}

private fun MutableState<DesktopSettingsRoute?>.readSettingsRoute(): DesktopSettingsRoute? = value

private fun MutableState<DesktopSettingsRoute?>.writeSettingsRoute(route: DesktopSettingsRoute?) {
    value = route
}

private fun MutableState<SplitTunnelingMode?>.writeRequestedSplitMode(mode: SplitTunnelingMode?) {
    value = mode
}

private fun MutableState<Boolean>.readApplicationReturnsToSettings(): Boolean = value

private fun MutableState<Boolean>.writeApplicationReturnsToSettings(value: Boolean) {
    this.value = value
}

private fun MutableState<PublicSuffixDatabase?>.readPublicSuffixDatabase(): PublicSuffixDatabase? = value

private fun MutableIntState.readInventoryRefreshGeneration(): Int = intValue

private fun MutableState<Boolean>.readVpnStateInitialized(): Boolean = value

private fun MutableState<Boolean>.readRoutingReconnectInProgress(): Boolean = value

private fun MutableState<Boolean>.writeRoutingReconnectInProgress(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readStorageUnavailable(): Boolean = value

private fun focusEffect(
    window: Window,
    focusSignal: MutableState<Int>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Every focus gain bumps the signal so the UI can refresh.
    val listener = object : WindowFocusListener {
        override fun windowGainedFocus(e: WindowEvent?) {
            // Any change in the counter value is the signal; for example, three focus gains move
            // it from 0 to 3.
            focusSignal.writeFocusSignal(focusSignal.readFocusSignal() + 1)
        }

        override fun windowLostFocus(e: WindowEvent?) = Unit
    }
    // The listener stays on the window until the effect is disposed, which removes the same
    // instance.
    window.addWindowFocusListener(listener)
    return effectScope.onDispose { window.removeWindowFocusListener(listener) }
}

private fun lifecycleEffect(
    lifecycleBridge: DesktopLifecycleBridge,
    onboardingController: OnboardingController,
    scope: CoroutineScope,
    storageUnavailable: MutableState<Boolean>,
    controllerMutex: Mutex,
    controller: FreedomController,
    exitApplication: () -> Unit,
    onExitBlocked: () -> Unit,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The first callback toggles freedom, and the second starts an exit.
    lifecycleBridge.bind(
        {
            toggleFreedom(
                onboardingController,
                scope,
                storageUnavailable,
                controllerMutex,
                controller,
            )
        },
        {
            // beginExit gates the exit, so a false result launches nothing and only an accepted
            // exit runs exitAction, which gets the blocked-exit callback.
            if (lifecycleBridge.beginExit()) {
                scope.launch {
                    exitAction(
                        exitApplication,
                        controller,
                        lifecycleBridge,
                        onExitBlocked,
                        controllerMutex,
                    )
                }
            }
        },
    )
    // Unbinding on dispose stops the bridge from calling into a scope that has left composition.
    return effectScope.onDispose { lifecycleBridge.unbind() }
}

private fun toggleFreedom(
    onboardingController: OnboardingController,
    scope: CoroutineScope,
    storageUnavailable: MutableState<Boolean>,
    controllerMutex: Mutex,
    controller: FreedomController,
) {
    // While storage is unavailable, the toggle is turned into a report to onboarding and the
    // controller is not touched.
    if (storageUnavailable.readStorageUnavailable()) {
        onboardingController.reportStorageUnavailable()
    } else {
        // The mutex goes with the toggle so that controller work cannot interleave with exit,
        // shutdown or reconnect work that shares it.
        scope.launch { toggleAction(controllerMutex, controller) }
    }
}

private fun shutdownEffect(
    controller: FreedomController,
    controllerMutex: Mutex,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Shutdown hooks run on a plain thread outside any coroutine, so runBlocking is needed to wait
    // for the suspending shutdown before the JVM exits.
    val shutdownThread = Thread({
        runBlocking { shutdownHook(controller, controllerMutex) }
    }, "stop1984-desktop-shutdown")
    // addShutdownHook throws if shutdown has already begun or the same hook is already registered;
    // runCatching swallows that. Each run of this effect registers a new hook.
    runCatching { Runtime.getRuntime().addShutdownHook(shutdownThread) }
    return effectScope.onDispose { }
}

private fun launchRoutingReconnect(
    routingReconnectRequired: Boolean,
    scope: CoroutineScope,
    routingReconnectInProgress: MutableState<Boolean>,
    controller: FreedomController,
    controllerMutex: Mutex,
    routingReconnectLifecycle: RoutingReconnectLifecycle,
    onRoutingReconnectRequiredChange: (Boolean) -> Boolean,
) {
    // Does nothing unless a reconnect is required and none is already in flight.
    if (!routingReconnectRequired || routingReconnectInProgress.readRoutingReconnectInProgress()) return
    // As with the other actions, the in-progress flag is raised before the coroutine starts, so a
    // second request made in between returns early.
    routingReconnectInProgress.writeRoutingReconnectInProgress(true)
    scope.launch {
        requestRoutingReconnect(
            controller = controller,
            controllerMutex = controllerMutex,
            routingReconnectLifecycle = routingReconnectLifecycle,
            onRoutingReconnectRequiredChange = onRoutingReconnectRequiredChange,
            routingReconnectInProgress = routingReconnectInProgress,
        )
    }
}

/*
 * Stops and restarts the VPN through a shared FreedomController, with every controller call taken
 * under one Mutex. Stopping goes through disconnectVpnToIdle, and reconnecting toggles only after
 * that returns true.
 */
/**
 * Reads the bundled suffix list bytes and decodes them as UTF-8 text.
 */
private suspend fun readBundledPublicSuffixData(): String =
    Res.readBytes("files/public_suffix_list.dat").decodeToString()

// Brings the VPN down to idle, then toggles it back on so new routing settings take effect.
internal suspend fun reconnectForRoutingSettings(
    controller: FreedomController,
    controllerMutex: Mutex,
): Boolean {
    // If the disconnect fails, this returns false and skips the toggle.
    if (!disconnectForLifecycle(controller, controllerMutex)) {
        return false
    }
    controllerMutex.withLock {
        controller.primaryToggle()
    }
    // CONNECTING counts as success, so a caller gets true before the tunnel is fully up.
    return controller.state.connectionStatus == VpnConnectionStatus.CONNECTING ||
        controller.state.connectionStatus == VpnConnectionStatus.CONNECTED
}

internal suspend fun disconnectForLifecycle(
    controller: FreedomController,
    controllerMutex: Mutex,
    attempts: Int = 120,
): Boolean {
    // status reads state without taking the lock, while refresh and disconnect each lock
    // controllerMutex per call.
    return disconnectVpnToIdle(
        status = { controller.state.connectionStatus },
        refresh = {
            controllerMutex.withLock {
                controller.refreshVpn()
            }
        },
        requestDisconnect = {
            controllerMutex.withLock {
                controller.handle(FreedomAction.PrimaryToggle)
            }
        },
        pause = { delay(it) },
        attempts = attempts,
    )
}

/*
 * Connects desktop user actions to the shared onboarding and VPN controllers. Onboarding actions
 * go to the matching OnboardingController calls, and Telegram links and pairing codes are handled
 * through callbacks passed in by the caller. During pairing, a temporary VPN connection is started
 * only if onboarding asked for one and it is not already up or coming up. The disconnect helper
 * reads the status again after its request, so callers see the result.
 */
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
 * Updates use the same disconnect path as other lifecycle events, and this returns that call's
 * Boolean unchanged.
 */
internal suspend fun disconnectForUpdate(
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

internal suspend fun handleOnboardingAction(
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

/**
 * Runs one refresh-and-stop pass first, then up to `attempts` rounds that each return early on
 * IDLE or else pause 250 ms and run another pass; the final status check decides the result. With
 * attempts = 0 the result is just whether that first pass left the status IDLE; with attempts = 3
 * the pauses total at most 750 ms.
 */
suspend fun disconnectVpnToIdle(
    status: () -> VpnConnectionStatus,
    refresh: suspend () -> Unit,
    requestDisconnect: suspend () -> Unit,
    pause: suspend (Long) -> Unit,
    attempts: Int,
): Boolean {
    // A negative count fails with IllegalArgumentException here instead of reaching repeat, which
    // would silently run zero times.
    require(attempts >= 0) { "attempts must be non-negative" }
    disconnectVpnToIdleRefreshAndStopIfNeeded(refresh, status, requestDisconnect)
    repeat(attempts) {
        if (status() == VpnConnectionStatus.IDLE) {
            return true
        }
        pause(250)
        disconnectVpnToIdleRefreshAndStopIfNeeded(refresh, status, requestDisconnect)
    }
    return status() == VpnConnectionStatus.IDLE
}

/**
 * CONNECTING, CONNECTED and ERROR need an explicit stop request; every other status is left alone.
 */
private fun shouldRequestDisconnect(status: VpnConnectionStatus): Boolean {
    return status == VpnConnectionStatus.CONNECTING ||
        status == VpnConnectionStatus.CONNECTED ||
        status == VpnConnectionStatus.ERROR
}

// Returns null when split tunneling is enabled but has nothing to split on.
private fun RoutingPolicy.withConfiguredSplit(
    enabled: Boolean,
    mode: SplitTunnelingMode,
): RoutingPolicy? {
    val updated = copy(enabled, mode)
    // A disabled split skips the rule check, so it never yields null.
    if (!enabled) return updated
    val rules = updated.activeRules
    // A policy with no apps or domains still counts as configured in DISALLOW mode when it
    // bypasses the local network. For example, enabled DISALLOW with empty rules and
    // bypassLocalNetwork true returns the policy, while the same rules in another mode return
    // null.
    val configured =
        rules.applications.isNotEmpty() ||
            rules.domains.isNotEmpty() ||
            (mode == SplitTunnelingMode.DISALLOW && updated.bypassLocalNetwork)
    return updated.takeIf { configured }
}

private suspend fun refreshAfterExternalHandoff(
    controller: FreedomController,
    controllerMutex: Mutex,
): Boolean {
    // The mutex is held only while refreshing, so other controller users are not blocked during
    // the waits. Success means temporary access is no longer available. There are at most four
    // rounds with a 3 s wait after each of the first three, so a run can wait up to 9 s before
    // returning false.
    repeat(4) { attempt ->
        controllerMutex.withLock {
            controller.refreshAccount(updateLoading = false)
            controller.refreshVpn()
        }
        if (!controller.state.temporaryAccess.available) return true
        if (attempt < 3) delay(3_000)
    }
    return false
}

private fun productionDeviceIdProvider(): DeviceIdProvider =
    DesktopDeviceIdProvider()

private fun desktopSessionAccountApi(): AccountApi =
    DeviceSessionAccountApi(
        desktopAccountApi(),
        DesktopDeviceSessionProvider(),
    )

private fun desktopBootstrapApi(): BootstrapApi {
    // This fallback URL is repeated in desktopAccountApi, so the two must be changed together.
    val activationBaseUrl = env("STOP1984_ACTIVATION_API_BASE_URL")
        ?: "https://backend.example/api/app/activation"
    return HttpBootstrapApi(
        activationBaseUrl,
        DesktopDiagnosticHttpTransport(),
        DesktopDeviceSessionProvider(),
        BackendRouteProvider(::desktopBackendRoute),
    )
}

private fun desktopAccountApi(): HttpAccountApi {
    val activationBaseUrl = env("STOP1984_ACTIVATION_API_BASE_URL")
        ?: "https://backend.example/api/app/activation"
    // The bot username goes in as configured, so a leading '@' is kept here, unlike in
    // desktopTelegramBotUrl.
    return HttpAccountApi(
        activationBaseUrl,
        DesktopDiagnosticHttpTransport(),
        BackendRouteProvider(::desktopBackendRoute),
        env("STOP1984_TELEGRAM_BOT_USERNAME")
            ?: "example_vpn_bot",
    )
}

/**
 * Returns the t.me link of the configured Telegram bot.
 */
internal fun desktopTelegramBotUrl(): String {
    val username = env("STOP1984_TELEGRAM_BOT_USERNAME")
        ?: "example_vpn_bot"
    // trimStart drops every leading '@', so "@@bot" becomes "bot".
    return "https://t.me/${username.trimStart('@')}"
}

fun desktopAppVersion(): String {
    // The environment variable wins, then the system property, with a blank property treated as
    // missing, then the development fallback.
    return env("STOP1984_APP_VERSION")
        ?: System.getProperty("stop1984.app.version")?.ifBlank { null }
        ?: "0.0.0-dev"
}

fun desktopBackendRoute(): BackendRoute {
    // Backend traffic goes through a SOCKS proxy only when a port is configured.
    val backendPort = env("STOP1984_BACKEND_SOCKS_PORT")?.toIntOrNull()
        ?: env("STOP1984_ENGINE_SOCKS_PORT")?.toIntOrNull()
        ?: return BackendRoute.Direct
    val host = env("STOP1984_BACKEND_SOCKS_HOST") ?: "127.0.0.1"
    val username = env("STOP1984_BACKEND_SOCKS_USER")
    val password = env("STOP1984_BACKEND_SOCKS_PASS")
    return BackendRoute.Socks(host, backendPort, username, password)
}

/**
 * A user id that is not an integer gives null instead of throwing.
 */
private fun accountUserIdFromEnv(): Long? = env("STOP1984_ACCOUNT_USER_ID")?.toLongOrNull()

private fun accountTokenFromEnv(): String? = env("STOP1984_ACCOUNT_TOKEN")

private fun readProfileFromEnv(): Result<Profile?> =
    runCatching {
        // An inline URI wins over the file path. Errors such as an unreadable file become a failed
        // Result through runCatching, while a URI that does not parse gives a successful null.
        val rawUri = env("STOP1984_PROFILE_URI")
            ?: env("STOP1984_PROFILE_URI_FILE")?.let { path ->
                Files.readString(Path.of(path)).trim()
            }
        if (rawUri == null) {
            null
        } else {
            when (val parsed = ProfileCodec.parseUri(rawUri)) {
                is ProfileParseResult.Success -> parsed.profile
                is ProfileParseResult.Error -> null
            }
        }
    }

enum class DesktopHomeScreen { FREEDOM, ROOM_101 }

// Encodes the pairing payload as a QR code (zxing), one cell per module, true for dark.
internal fun desktopQrCodeMatrix(payload: String): QrCodeMatrix {
    val bitMatrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0)
    return QrCodeMatrix(bitMatrix.width, bitMatrix.height, BooleanArray(bitMatrix.width * bitMatrix.height) { bitMatrix[it % bitMatrix.width, it / bitMatrix.width] })
}
