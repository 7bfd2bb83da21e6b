/*
 * Bridges the desktop window, the JVM and the operating system to the shared freedom and
 * onboarding controllers of a Compose UI. Effect builders pair each setup step (diagnostics start,
 * a focus listener, lifecycle callbacks, a shutdown hook) with a dispose step, and are meant to
 * run inside Compose disposable effects. Actions that start background work set a busy flag in a
 * MutableState before launching a coroutine, so repeated clicks are ignored until that flag
 * clears. Controller work is handed to helpers together with one shared Mutex, and the many small
 * accessors only read or write the Compose state holders.
 */
package app.stop1984.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.stop1984.core.credential.InstallationResetView
import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.OnboardingController
import app.stop1984.shared.logic.OnboardingState
import app.stop1984.shared.stopshield.StopShieldStatus
import app.stop1984.shared.ui.FreedomScreenState
import app.stop1984.shared.ui.FreedomUpdateState
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

/**
 * Returns true once a browser launch was handed off, not once a page opened. The Desktop API is
 * tried first, then rundll32 on Windows, then xdg-open. A malformed URL makes URI.create throw,
 * and any failure, including a missing command, yields false.
 */
private fun openExternalUrl(url: String): Boolean = try {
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
private fun copyPublicPairingText(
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
    action: suspend () -> Unit,
) {
    // Same guard as diagnostics: busy is set synchronously, so only one reset action runs at a
    // time. runResetAction receives the flag along with the view and generation counter.
    if (resetBusy.readResetBusy()) return
    resetBusy.writeResetBusy(true)
    scope.launch {
        runResetAction(action, resetView, resetGeneration, resetBusy)
    }
}

private fun MutableState<DesktopSettingsRoute>.readSettingsRoute(): DesktopSettingsRoute = value

private fun MutableState<DesktopSettingsRoute>.writeSettingsRoute(route: DesktopSettingsRoute) {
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
            // exit runs runExitAction, which gets the blocked-exit callback.
            if (lifecycleBridge.beginExit()) {
                scope.launch {
                    runExitAction(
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
        scope.launch { toggleController(controllerMutex, controller) }
    }
}

private fun shutdownEffect(
    controller: FreedomController,
    controllerMutex: Mutex,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Shutdown hooks run on a plain thread outside any coroutine, so runBlocking is needed to wait
    // for the suspending shutdown before the JVM exits.
    val shutdownHook = Thread({
        runBlocking { shutdownController(controller, controllerMutex) }
    }, "stop1984-desktop-shutdown")
    // addShutdownHook throws if shutdown has already begun or the same hook is already registered;
    // runCatching swallows that. Each run of this effect registers a new hook.
    runCatching { Runtime.getRuntime().addShutdownHook(shutdownHook) }
    return effectScope.onDispose { }
}

private fun requestRoutingReconnect(
    routingReconnectRequired: Boolean,
    scope: CoroutineScope,
    routingReconnectInProgress: MutableState<Boolean>,
    controller: FreedomController,
    controllerMutex: Mutex,
    routingReconnectLifecycle: RoutingReconnectLifecycle,
    onRoutingReconnectRequiredChange: (Boolean) -> Unit,
) {
    // Does nothing unless a reconnect is required and none is already in flight.
    if (!routingReconnectRequired || routingReconnectInProgress.readRoutingReconnectInProgress()) return
    // As with the other actions, the in-progress flag is raised before the coroutine starts, so a
    // second request made in between returns early.
    routingReconnectInProgress.writeRoutingReconnectInProgress(true)
    scope.launch {
        runRoutingReconnect(
            controller = controller,
            controllerMutex = controllerMutex,
            lifecycle = routingReconnectLifecycle,
            onRoutingReconnectRequiredChange = onRoutingReconnectRequiredChange,
            routingReconnectInProgress = routingReconnectInProgress,
        )
    }
}
