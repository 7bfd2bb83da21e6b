/*
 * Asks for a VPN reconnect with the new routing settings and reports the outcome through the
 * controller's message. After a successful reconnect it also tries to clear the reconnect-required
 * flag.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState

import app.stop1984.shared.logic.FreedomController

import kotlinx.coroutines.sync.Mutex

internal suspend fun requestRoutingReconnect(
    controller: FreedomController,
    controllerMutex: Mutex,
    routingReconnectLifecycle: RoutingReconnectLifecycle,
    onRoutingReconnectRequiredChange: (Boolean) -> Boolean,
    routingReconnectInProgress: MutableState<Boolean>,
) {
    val applied = reconnectForRoutingSettings(
        controller = controller,
        controllerMutex = controllerMutex,
    )
    if (applied) {
        routingReconnectLifecycle.applied()
        // A false return means the flag could not be cleared. The user is then told the VPN
        // applied the settings but their state was not updated.
        if (!onRoutingReconnectRequiredChange(false)) {
            controller.setMessage("VPN применил настройки, но не удалось обновить их состояние")
        }
    } else {
        controller.setMessage("Не удалось переподключить VPN с новыми настройками")
    }
    // Cleared after either outcome, once any message is set.
    routingReconnectInProgress.value = false
}
