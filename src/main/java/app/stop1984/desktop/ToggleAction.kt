/*
 * Runs the controller's primary toggle while holding the shared mutex, so it is serialized with
 * any other code that locks the same mutex.
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.ui.FreedomAction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun toggleAction(controllerMutex: Mutex, controller: FreedomController) {
    controllerMutex.withLock { controller.handle(FreedomAction.PrimaryToggle) }
}
