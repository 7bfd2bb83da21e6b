/*
 * Passes one action to the shared controller and shows Room 101 when the returned effect asks for
 * it; other effects are dropped.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.FreedomControllerEffect
import app.stop1984.shared.ui.FreedomAction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun handleFreedomAction(
    controllerMutex: Mutex,
    controller: FreedomController,
    action: FreedomAction,
    homeScreen: MutableState<DesktopHomeScreen>
) {
    // Holding the mutex stops concurrent handle calls on the shared controller.
    val effect = controllerMutex.withLock { controller.handle(action) }
    if (effect == FreedomControllerEffect.OpenRoom101) {
        homeScreen.value = DesktopHomeScreen.ROOM_101
    }
}
