/*
 * Saves a profile's routing override under the controller mutex, first claiming a
 * reconnect-required flag when the override changes for the selected profile and the connection
 * status calls for it. The callback's Boolean result tells whether the claim succeeded, and an
 * exception from the save counts as false. On success the settings route is cleared; otherwise an
 * error message is shown.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState

import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.ManagedProfileRoutingSettings
import app.stop1984.shared.ui.FreedomScreenState

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun saveProfileRouting(
    profile: ManagedProfileRoutingSettings,
    profileOverride: ProfileRoutingOverride,
    routingReconnectRequired: Boolean,
    onRoutingReconnectRequiredChange: (Boolean) -> Boolean,
    controller: FreedomController,
    state: MutableState<FreedomScreenState>,
    controllerMutex: Mutex,
    settingsRoute: MutableState<DesktopSettingsRoute?>,
) {
    val activateReconnect = profile.isSelected &&
        profileOverride != profile.routingOverride &&
        routingChangeRequiresReconnect(state.value.connectionStatus)
    // The flag is claimed only when it is not already set, and a false return from the callback
    // blocks the save below.
    val reserved = if (activateReconnect && !routingReconnectRequired) {
        onRoutingReconnectRequiredChange(true)
    } else {
        false
    }
    val saved = if (!activateReconnect || routingReconnectRequired || reserved) {
        runCatching {
            controllerMutex.withLock { controller.saveProfileRoutingOverride(profile.label, profileOverride) }
        }.getOrDefault(false)
    } else {
        false
    }
    // Clear the reconnect flag that this save tried to set when nothing was saved
    if (!saved && activateReconnect && !routingReconnectRequired) {
        onRoutingReconnectRequiredChange(false)
    }
    if (saved) settingsRoute.value = null else controller.setMessage("Не удалось сохранить настройки профиля")
}
