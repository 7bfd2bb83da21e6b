/*
 * Starts the desktop app as a single Windows instance, then runs a Compose application with one
 * main window and, where the system supports it, a tray icon. Lifecycle preferences are loaded
 * once before the UI starts and held in Compose state. Each change is saved to the store first and
 * copied into that state only when the save succeeds. The window and the tray share one
 * DesktopLifecycleBridge, which supplies connection status and takes toggle and exit requests.
 * Every request to show the window, from the tray or from a second launch, bumps a counter that
 * makes a launched effect restore the native window.
 */
package app.stop1984.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.generated.resources.Res
import app.stop1984.generated.resources.stop1984_icon
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Kernel32
import java.awt.Frame
import java.awt.Window as AwtWindow
import javax.swing.SwingUtilities
import org.jetbrains.compose.resources.painterResource

// Brings the window back from the minimized state and in front of other windows.
fun restoreDesktopWindow(window: AwtWindow) {
    // Only the ICONIFIED bit is cleared, so other state bits survive. For example, a minimized
    // maximized frame has state 7 (ICONIFIED 1 plus MAXIMIZED_BOTH 6), and clearing the bit leaves
    // 6, so the window comes back maximized.
    if (window is Frame && (window.extendedState and Frame.ICONIFIED) != 0) {
        window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
    }
    // The window may have been hidden rather than minimized, as close-to-tray does, so it is made
    // visible before being raised and focused.
    window.isVisible = true
    window.toFront()
    window.requestFocus()
}

fun main(args: Array<String>) {
    // This runs before the single-instance check, so it also runs in a launch that returns early
    // below.
    initializeDesktopVpnRelay()
    // When this yields null, main returns at once without opening any window or tray.
    val singleInstance = WindowsSingleInstance.acquireOrActivate(
        Kernel32.INSTANCE,
        Advapi32.INSTANCE,
    ) ?: return

    val lifecyclePreferencesStore = DesktopLifecyclePreferencesStore()
    // Preferences are read once here. After this, the Compose state below is the in-memory copy,
    // and the store is only written.
    val initialLifecyclePreferences = lifecyclePreferencesStore.load()

    try {
        // With exitProcessOnExit false, application returns after exit, so the finally block still
        // runs.
        application(exitProcessOnExit = false) {
            var windowVisible by remember { mutableStateOf(true) }
            // The counter starts at 0, so the launched effect in the window skips the restore on
            // first composition. Each show request raises it to a new value, such as 1 then 2, and
            // that restarts the effect even if the window was already marked visible.
            var showRequestToken by remember { mutableIntStateOf(0) }
            var lifecyclePreferences by remember {
                mutableStateOf(initialLifecyclePreferences)
            }
            var closeToTray by remember { mutableStateOf(initialLifecyclePreferences.closeToTray) }
            val bridge = remember { DesktopLifecycleBridge() }
            val supportsTray = isTraySupported
            val icon = painterResource(Res.drawable.stop1984_icon)

            val showMainWindow = remember {
                {
                    windowVisible = true
                    showRequestToken++
                    Unit
                }
            }
            // The lambdas read lifecyclePreferences through its state delegate, so each call
            // copies the current preferences, not the ones present when the lambda was remembered.
            val changeCloseToTray = remember(lifecyclePreferencesStore) {
                { value: Boolean ->
                    val updated = lifecyclePreferences.copy(closeToTray = value)
                    // When the save fails, neither state changes, so the checkbox keeps showing
                    // the stored value.
                    if (lifecyclePreferencesStore.save(updated).isSuccess) {
                        lifecyclePreferences = updated
                        closeToTray = value
                    }
                    Unit
                }
            }
            // The reconnect flag is ORed, so this path can set it but never clear it. For example,
            // a stored true stays true even when reconnectRequired is false. Only
            // changeRoutingReconnectRequired can reset it. The Boolean result tells the caller
            // whether the save succeeded.
            val changeRoutingPolicy = remember(lifecyclePreferencesStore) {
                { policy: RoutingPolicy, reconnectRequired: Boolean ->
                    val updated = lifecyclePreferences.copy(
                        routingPolicy = policy,
                        routingReconnectRequired =
                            lifecyclePreferences.routingReconnectRequired || reconnectRequired,
                    )
                    val saved = lifecyclePreferencesStore.save(updated).isSuccess
                    if (saved) {
                        lifecyclePreferences = updated
                    }
                    saved
                }
            }
            val changeRoutingReconnectRequired = remember(lifecyclePreferencesStore) {
                { required: Boolean ->
                    val updated = lifecyclePreferences.copy(routingReconnectRequired = required)
                    val saved = lifecyclePreferencesStore.save(updated).isSuccess
                    if (saved) {
                        lifecyclePreferences = updated
                    }
                    saved
                }
            }

            // A second launch activates this instance; show the window on the UI thread.
            DisposableEffect(singleInstance) {
                singleInstance.setActivationHandler {
                    // The handler may fire off the UI thread, so the state changes in
                    // showMainWindow are posted to the Swing event thread.
                    SwingUtilities.invokeLater(showMainWindow)
                }
                // The handler is detached when the effect leaves composition, so later activations
                // no longer touch disposed state.
                onDispose { singleInstance.setActivationHandler(null) }
            }

            // Without tray support there is no tray, and closing the window always requests an
            // exit.
            if (supportsTray) {
                val connectionStatus = bridge.connectionStatus
                val actionReady = bridge.actionReady
                val exitInProgress = bridge.exitInProgress
                // The toggle entry is disabled while an exit is running or the bridge is not
                // ready. During DISCONNECTING it is disabled regardless, which stops a second
                // request while the connection is being shut down.
                val connectionAction = when (connectionStatus) {
                    VpnConnectionStatus.IDLE ->
                        TrayConnectionAction("Подключиться", actionReady && !exitInProgress)
                    VpnConnectionStatus.CONNECTING,
                    VpnConnectionStatus.CONNECTED,
                    VpnConnectionStatus.ERROR,
                    -> TrayConnectionAction("Отключиться", actionReady && !exitInProgress)
                    VpnConnectionStatus.DISCONNECTING ->
                        TrayConnectionAction("Отключение...", false)
                }
                Tray(
                    icon = icon,
                    tooltip = when (bridge.connectionStatus) {
                        VpnConnectionStatus.IDLE -> "Stop1984: не подключено"
                        VpnConnectionStatus.CONNECTING -> "Stop1984: подключение"
                        VpnConnectionStatus.CONNECTED -> "Stop1984: подключено"
                        VpnConnectionStatus.ERROR -> "Stop1984: ошибка"
                        VpnConnectionStatus.DISCONNECTING -> "Stop1984: отключение"
                    },
                    onAction = showMainWindow,
                    menu = {
                        Item(text = "Открыть", onClick = showMainWindow)
                        Separator()
                        Item(
                            connectionAction.label,
                            enabled = connectionAction.enabled,
                            onClick = bridge::requestToggle,
                        )
                        CheckboxItem(
                            text = "Закрывать в трей",
                            checked = closeToTray,
                            enabled = !bridge.exitInProgress,
                            onCheckedChange = changeCloseToTray,
                        )
                        Separator()
                        Item(
                            text = if (bridge.exitInProgress) {
                                "Завершение..."
                            } else {
                                "Выход"
                            },
                            enabled = !bridge.exitInProgress,
                            onClick = bridge::requestExit,
                        )
                    },
                )
            }

            // The 520 by 760 dp size is only the initial size; the remembered state keeps any
            // later resizing.
            val windowState = rememberWindowState(width = 520.dp, height = 760.dp)
            Window(
                onCloseRequest = {
                    if (supportsTray && closeToTray) {
                        windowVisible = false
                    } else {
                        bridge.requestExit()
                    }
                },
                state = windowState,
                visible = windowVisible,
                title = "Stop1984",
                icon = icon,
            ) {
                LaunchedEffect(showRequestToken) {
                    // The guard skips the initial key 0, so nothing is forced to the front at
                    // startup.
                    if (showRequestToken > 0) {
                        restoreDesktopWindow(this@Window.window)
                    }
                }
                DesktopFreedomApp(
                    window,
                    this@application::exitApplication,
                    bridge,
                    closeToTray,
                    lifecyclePreferences.routingPolicy,
                    lifecyclePreferences.routingReconnectRequired,
                    changeCloseToTray,
                    changeRoutingPolicy,
                    changeRoutingReconnectRequired,
                    showMainWindow,
                    lifecyclePreferences.diagnosticsAutoUpload,
                    { value: Boolean ->
                        val updated = lifecyclePreferences.copy(
                            diagnosticsAutoUpload = value,
                        )
                        // This setter is built inline on each recomposition and returns nothing. A
                        // failed save leaves the diagnostics setting unchanged.
                        if (lifecyclePreferencesStore.save(updated).isSuccess) {
                            lifecyclePreferences = updated
                        }
                    },
                )
            }
        }
    } finally {
        // The single-instance handle is closed on both normal and exceptional exit from the
        // application.
        singleInstance.close()
    }
}
