/*
 * Stops and restarts the VPN through a shared FreedomController, with every controller call taken
 * under one Mutex. Stopping goes through disconnectVpnToIdle, and reconnecting toggles only after
 * that returns true.
 */
package app.stop1984.desktop

import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.generated.resources.Res
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.ui.FreedomAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reads the bundled suffix list bytes and decodes them as UTF-8 text.
 */
private suspend fun readBundledPublicSuffixData(): String =
    Res.readBytes("files/public_suffix_list.dat").decodeToString()

// Brings the VPN down to idle, then toggles it back on so new routing settings take effect.
private suspend fun reconnectForRoutingSettings(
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

private suspend fun disconnectForLifecycle(
    controller: FreedomController,
    controllerMutex: Mutex,
    attempts: Int = 120,
): Boolean {
    // currentStatus reads state without taking the lock, while refresh and disconnect each lock
    // controllerMutex per call.
    return disconnectVpnToIdle(
        currentStatus = { controller.state.connectionStatus },
        refreshVpn = {
            controllerMutex.withLock {
                controller.refreshVpn()
            }
        },
        disconnect = {
            controllerMutex.withLock {
                controller.handle(FreedomAction.PrimaryToggle)
            }
        },
        delay = { delay(it) },
        attempts = attempts,
    )
}
