/*
 * Passes one action to the shared controller and acts on the returned effect, either switching to
 * Room 101 or opening an external URL.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.FreedomControllerEffect
import app.stop1984.shared.ui.FreedomAction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun handleFreedomEffect(
    controllerMutex: Mutex,
    controller: FreedomController,
    action: FreedomAction,
    homeScreen: MutableState<DesktopHomeScreen>,
    externalRefreshPending: MutableState<Boolean>,
    focusSignal: MutableState<Int>
) {
    // Only the handle call is locked, and the effect is acted on after the mutex is released.
    val effect = controllerMutex.withLock { controller.handle(action) }
    when (effect) {
        FreedomControllerEffect.OpenRoom101 -> homeScreen.value = DesktopHomeScreen.ROOM_101
        is FreedomControllerEffect.OpenExternalUrl -> {
            val opened = openExternalUrl(effect.url)
            if (opened) {
                // A successful open marks a refresh as pending and bumps the focus counter, so
                // observers of these states see a change.
                externalRefreshPending.value = true
                focusSignal.value += 1
            } else {
                // A failed open is reported through the controller's message instead.
                controller.setMessage("Не удалось открыть Telegram")
            }
        }
        is FreedomControllerEffect.Message -> Unit
        FreedomControllerEffect.None -> Unit
    }
}
