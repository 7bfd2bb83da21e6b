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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.stop1984.core.credential.InstallationResetPhase
import app.stop1984.core.credential.InstallationResetView
import app.stop1984.core.credential.WindowsTargetOnlyDeliveryResult
import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.update.UpdateIpcResponse
import app.stop1984.core.update.UpdateState
import app.stop1984.shared.logic.FreedomAccountSession
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.InstalledApplication
import app.stop1984.shared.logic.OnboardingController
import app.stop1984.shared.logic.OnboardingStage
import app.stop1984.shared.stopshield.StopShield
import app.stop1984.shared.stopshield.StopShieldStatus
import app.stop1984.shared.stopshield.StopShieldTracker
import app.stop1984.shared.stopshield.StopShieldVerification
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomUpdateState
import app.stop1984.shared.ui.Stop1984FreedomTheme
import app.stop1984.shared.ui.canOpenRoom101
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.time.YearMonth
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
    var diagnosticsSending by remember { mutableStateOf(false) }
    DisposableEffect(diagnostics) {
        onDispose {}
    }
    // Calls tick every two seconds on the IO dispatcher for as long as the composition lives; a
    // null diagnostics ends the effect at once.
    LaunchedEffect(diagnostics) {
        val d = diagnostics ?: return@LaunchedEffect
        while (true) {
            withContext(Dispatchers.IO) { d.tick() }
            delay(2000L)
        }
    }
    // Keyed on diagnosticsAutoUpload, so turning auto upload off cancels the running loop and
    // turning it on starts a new one.
    LaunchedEffect(diagnostics, diagnosticsAutoUpload) {
        val d = diagnostics ?: return@LaunchedEffect
        if (!diagnosticsAutoUpload) return@LaunchedEffect
        // Back off while the queue cannot make progress; otherwise drain quickly.
        while (true) {
            val outcome = withContext(Dispatchers.IO) { d.upload() }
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
                typedLaunchIntent = {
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
                targetOnlyLaunchIntent = {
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
                targetOnlyConnector = phase9Composition.targetDeliveryCoordinator,
                deviceId = { phase9DeviceId },
                orchestrationMutex = phase9Composition.orchestrationMutex,
                allowsConnection = phase9Composition.installationReset::allowsConnection,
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
            onSelectedProfilePersisted = {
            },
            onSelectedProfileForgotten = {
            },
            targetAuthorityBroker = phase9Composition.targetSyncAuthority,
            managedTargetOrchestrationMutex = phase9Composition.orchestrationMutex,
            allowsManagedTargetConnection = phase9Composition.installationReset::allowsConnection,
        )
    }
    // Runs on every recomposition, but remember(controller) keeps the same lambda, so the
    // reference is only ever set to a lambda that reads managedAccountScopeId at call time.
    phase9AccountProvider.set(remember(controller) { { controller.managedAccountScopeId } })
    // Manual upload guard: while one upload is running, further clicks are ignored. The flag is
    // cleared in finally, so a failed or cancelled upload does not leave the button stuck.
    val sendDiagnosticLogs: () -> Unit = remember(diagnostics, controller, scope) {
        {
            if (diagnostics != null && !diagnosticsSending) {
                diagnosticsSending = true
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { diagnostics.upload() }
                    } finally {
                        diagnosticsSending = false
                    }
                }
            }
        }
    }
    // Wraps the enrollment coordinator's advanceEnrollment; the enrollment loop below drives it
    // and reads its retry timing.
    val phase9EnrollmentLifecycle = remember {
        DesktopPhase9EnrollmentLifecycle(phase9Composition.enrollmentCoordinator::advanceEnrollment)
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
                    controller.ensureTemporaryAccess(useSilentError = true)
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
    var state by remember { mutableStateOf(controller.state) }
    var onboardingState by remember { mutableStateOf(onboardingController.state) }
    var stopShieldStatus by remember {
        mutableStateOf(StopShieldStatus(StopShieldVerification.NotEnrolled))
    }
    // Bumped whenever enrollment, reset, target delivery or a user refresh may have changed
    // verification; it restarts the StopShield effect with a forced refresh.
    var stopShieldRefreshGeneration by remember { mutableIntStateOf(0) }
    var phase9EnrollmentSnapshot by remember {
        mutableStateOf(DesktopPhase9EnrollmentSnapshot())
    }
    // Digest of the last target authority that triggered a profile sync. A pass with the same
    // digest does not sync again; clearing it after a rollback forces the next sync.
    var lastTargetSyncAuthorityDigest by remember { mutableStateOf<String?>(null) }
    var rollbackOffer by remember { mutableStateOf<WindowsTargetOnlyRollbackOffer?>(null) }
    // Non-null while the rollback confirmation dialog is open; it holds the offer that the confirm
    // button will roll back.
    var rollbackConfirmation by remember { mutableStateOf<WindowsTargetOnlyRollbackOffer?>(null) }
    var rollbackBusy by remember { mutableStateOf(false) }
    var externalRefreshPending by remember { mutableStateOf(false) }
    // Bumped by window focus, by DesktopFreedomHome and after a rollback. Effects keyed on it
    // rerun, and the value 0 means focus has not been gained yet.
    var focusSignal by remember { mutableStateOf(0) }
    val installedAppVersion = remember { desktopAppVersion() }
    var updateState by remember {
        mutableStateOf(
            FreedomUpdateState(
                currentVersion = installedAppVersion,
            ),
        )
    }
    var homeScreen by remember { mutableStateOf(DesktopHomeScreen.FREEDOM) }
    var resetView by remember { mutableStateOf(InstallationResetView()) }
    var showResetDialog by remember { mutableStateOf(false) }
    var resetDialogObserved by remember { mutableStateOf(false) }
    var resetBusy by remember { mutableStateOf(false) }
    var resetGeneration by remember { mutableIntStateOf(0) }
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
    var settingsRoute by remember { mutableStateOf<DesktopSettingsRoute?>(null) }
    var requestedSplitMode by remember { mutableStateOf<RoutingPolicy?>(null) }
    var applicationReturnsToSettings by remember { mutableStateOf(true) }
    // Null until the bundled Public Suffix Database has been loaded.
    var publicSuffixDatabase by remember { mutableStateOf<PublicSuffixDatabase?>(null) }
    var publicSuffixLoadFailed by remember { mutableStateOf(false) }
    var installedApplications by remember { mutableStateOf<List<InstalledApplication>>(emptyList()) }
    var inventoryLoading by remember { mutableStateOf(false) }
    var inventoryError by remember { mutableStateOf(false) }
    // Bumping this reloads the installed application list while the Application settings route is
    // open.
    var inventoryRefreshGeneration by remember { mutableIntStateOf(0) }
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
    var routingReconnectInProgress by remember { mutableStateOf(false) }
    var storageUnavailable by remember { mutableStateOf(false) }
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
    DisposableEffect(window) {
        val listener = object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) {
                focusSignal += 1
            }
        }
        window.addWindowFocusListener(listener)
        onDispose { window.removeWindowFocusListener(listener) }
    }
    // Registers how a close request exits. With storage unavailable it exits at once. Otherwise it
    // disconnects under controllerMutex and exits only if the controller allows it; if not, it
    // calls onExitBlocked and the app stays open.
    DisposableEffect(controller, lifecycleBridge, storageUnavailable) {
        lifecycleBridge.setExitHandler {
            if (storageUnavailable) {
                exitApplication()
            } else {
                scope.launch {
                    val exitAllowed = controllerMutex.withLock { controller.disconnectForExit() }
                    if (exitAllowed) {
                        // Onboarding state is reconciled with the disconnected controller before
                        // the application exits.
                        onboardingController.reconcileFreedomState()
                        exitApplication()
                    } else {
                        onExitBlocked()
                    }
                }
            }
        }
        onDispose { lifecycleBridge.setExitHandler(null) }
    }
    // onDispose cannot suspend, so tryLock is used; close runs only if no other holder has the
    // controller lock at that moment.
    DisposableEffect(controller) {
        onDispose {
            if (controllerMutex.tryLock()) {
                try {
                    controller.close()
                } finally {
                    controllerMutex.unlock()
                }
            }
        }
    }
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
    // Polls the installation reset view; it restarts on reset actions, focus, account changes and
    // enrollment state changes.
    LaunchedEffect(
        resetGeneration,
        focusSignal,
        controller.managedAccountScopeId,
        phase9EnrollmentSnapshot.state,
    ) {
        while (true) {
            val next = withContext(Dispatchers.IO) { phase9Composition.installationReset.view() }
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
            resetView = if (next.phase == null && next.code == null && current.phase == null) current else next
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
            val wait = withContext(Dispatchers.IO) { phase9Composition.installationReset.millisUntilNextPoll() }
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
                phase9EnrollmentLifecycle.advance(phase9EnrollmentPrerequisites)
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
                phase9TargetOnlyLifecycle.advance(phase9TargetOnlyPrerequisites)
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
        withContext(Dispatchers.IO) { updateUserFiles.prepare() }
        while (true) {
            // A failed prepare becomes null and shows the plain current-version state instead of
            // ending the loop.
            var response: UpdateIpcResponse? = withContext(Dispatchers.IO) {
                runCatching { serviceUpdater.prepare() }
            }.getOrNull()
            updateState = response?.toFreedomUpdateState(installedAppVersion)
                ?: FreedomUpdateState(currentVersion = installedAppVersion)
            // Poll quickly while a check or download is running, otherwise every six hours.
            while (response?.state == UpdateState.CHECKING || response?.state == UpdateState.DOWNLOADING) {
                delay(500L)
                response = withContext(Dispatchers.IO) {
                    runCatching { serviceUpdater.status() }
                }.getOrNull()
                updateState = response?.toFreedomUpdateState(installedAppVersion)
                    ?: FreedomUpdateState(currentVersion = installedAppVersion)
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
            runCatching { installedApplicationInventory.list() }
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
    // markReconnectRequested is called only if reconnectVpn returns normally, which lets the
    // lifecycle recognise the reconnect later; the in-progress flag is always cleared.
    val requestRoutingReconnect: () -> Unit = remember(
        routingReconnectRequired,
        scope,
        controller,
        controllerMutex,
        routingReconnectLifecycle,
        onRoutingReconnectRequiredChange,
    ) {
        {
            if (routingReconnectRequired && !routingReconnectInProgress) {
                routingReconnectInProgress = true
                scope.launch {
                    try {
                        controllerMutex.withLock { controller.reconnectVpn() }
                        routingReconnectLifecycle.markReconnectRequested()
                    } finally {
                        routingReconnectInProgress = false
                    }
                }
            }
        }
    }
    // All state and callbacks go down to DesktopFreedomHome; the rollback dialog below is drawn
    // after it, so it appears over the home content.
    Stop1984FreedomTheme {
        DesktopFreedomHome(
            window = window,
            homeScreen = homeScreen,
            onHomeScreenChange = { homeScreen = it },
            room101Allowed = room101Allowed,
            settingsRoute = settingsRoute,
            onSettingsRouteChange = { settingsRoute = it },
            state = state,
            onboardingState = onboardingState,
            onboardingController = onboardingController,
            onboardingMutex = onboardingMutex,
            controller = controller,
            controllerMutex = controllerMutex,
            scope = scope,
            qrCode = qrCode,
            updateState = updateState,
            serviceUpdater = serviceUpdater,
            installedAppVersion = installedAppVersion,
            stopShieldState = stopShieldState,
            stopShieldStatus = stopShieldStatus,
            onStopShieldRefresh = { stopShieldRefreshGeneration++ },
            routingPolicy = routingPolicy,
            onRoutingPolicyChange = onRoutingPolicyChange,
            routingReconnectRequired = routingReconnectRequired,
            onRoutingReconnectRequiredChange = onRoutingReconnectRequiredChange,
            routingReconnectInProgress = routingReconnectInProgress,
            onRequestRoutingReconnect = requestRoutingReconnect,
            requestedSplitMode = requestedSplitMode,
            onRequestedSplitModeChange = { requestedSplitMode = it },
            applicationReturnsToSettings = applicationReturnsToSettings,
            onApplicationReturnsToSettingsChange = { applicationReturnsToSettings = it },
            publicSuffixDatabase = publicSuffixDatabase,
            publicSuffixLoadFailed = publicSuffixLoadFailed,
            installedApplications = installedApplications,
            inventoryLoading = inventoryLoading,
            inventoryError = inventoryError,
            onRefreshInventory = { inventoryRefreshGeneration++ },
            rollbackOffer = rollbackOffer,
            rollbackBusy = rollbackBusy,
            onRollbackRequest = { rollbackConfirmation = it },
            targetOnlyPrerequisites = phase9TargetOnlyPrerequisites,
            onExternalHandoff = { externalRefreshPending = true },
            onFocusSignal = { focusSignal += 1 },
            closeToTray = closeToTray,
            onCloseToTrayChange = onCloseToTrayChange,
            diagnosticsAutoUpload = diagnosticsAutoUpload,
            onDiagnosticsAutoUploadChange = onDiagnosticsAutoUploadChange,
            diagnosticsSending = diagnosticsSending,
            onSendDiagnosticLogs = sendDiagnosticLogs,
            storageUnavailable = storageUnavailable,
            resetView = resetView,
            resetBusy = resetBusy,
            showResetDialog = showResetDialog,
            onShowResetDialogChange = { showResetDialog = it },
            onResetGeneration = { resetGeneration++ },
            runResetAction = runResetAction,
            installationReset = phase9Composition.installationReset,
            onExit = exitApplication,
        )
    }
    // While the offer is held, the confirm button is disabled during an earlier rollback;
    // dismissing only clears the confirmation.
    rollbackConfirmation?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { rollbackConfirmation = null },
            confirmButton = {
                TextButton(
                    enabled = !rollbackBusy,
                    onClick = {
                        rollbackConfirmation = null
                        rollbackBusy = true
                        scope.launch {
                            try {
                                // The rollback runs on the IO dispatcher and the profile sync
                                // follows while controllerMutex is still held, so no controller
                                // poll sees the state between them.
                                controllerMutex.withLock {
                                    withContext(Dispatchers.IO) {
                                        phase9Composition.targetDeliveryCoordinator.rollback(
                                            confirmation,
                                            phase9TargetOnlyPrerequisites,
                                        )
                                    }
                                    controller.syncProfiles()
                                }
                                // Clears the offer and the stored digest so that the next
                                // target-only pass syncs again. Bumping the StopShield generation
                                // and focusSignal re-verifies and restarts the loops keyed on
                                // focus. If the rollback throws, these steps are skipped, but busy
                                // is still cleared.
                                rollbackOffer = null
                                lastTargetSyncAuthorityDigest = null
                                stopShieldRefreshGeneration++
                                focusSignal += 1
                            } finally {
                                rollbackBusy = false
                            }
                        }
                    },
                ) {
                    Text("\u041e\u0442\u043a\u0430\u0442\u0438\u0442\u044c")
                }
            },
            dismissButton = {
                TextButton(onClick = { rollbackConfirmation = null }) {
                    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
                }
            },
            title = { Text("\u041e\u0442\u043a\u0430\u0442\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438?") },
            text = { Text("\u0411\u0443\u0434\u0443\u0442 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438.") },
        )
    }
}
