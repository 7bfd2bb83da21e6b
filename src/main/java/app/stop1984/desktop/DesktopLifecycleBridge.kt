/*
 * Shared by the tray and the window: holds the connection status and whether a toggle can be
 * asked for, and passes toggle and exit requests to the handlers that the app composition binds.
 * beginExit lets only one exit run at a time; endBlockedExit clears it when the exit was refused.
 */
package app.stop1984.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.stop1984.core.vpn.VpnConnectionStatus

internal class DesktopLifecycleBridge {
    var connectionStatus by mutableStateOf(VpnConnectionStatus.IDLE)
        private set
    var exitInProgress by mutableStateOf(false)
        private set
    private var freedomScreenShown by mutableStateOf(false)
    private var onToggle by mutableStateOf<(() -> Unit)?>(null)
    private var onExit: (() -> Unit)? = null

    // A toggle needs a bound handler and the Freedom screen on show.
    val actionReady: Boolean get() = onToggle != null && freedomScreenShown

    fun update(status: VpnConnectionStatus, freedomScreenShown: Boolean) {
        connectionStatus = status
        this.freedomScreenShown = freedomScreenShown
    }

    fun bind(onToggle: () -> Unit, onExit: () -> Unit) {
        this.onToggle = onToggle
        this.onExit = onExit
    }

    fun unbind() {
        onToggle = null
        onExit = null
    }

    fun requestToggle() {
        if (actionReady && !exitInProgress) onToggle?.invoke()
    }

    fun requestExit() {
        onExit?.invoke()
    }

    @Synchronized
    fun beginExit(): Boolean {
        if (exitInProgress) return false
        exitInProgress = true
        return true
    }

    fun endBlockedExit() {
        exitInProgress = false
    }
}
