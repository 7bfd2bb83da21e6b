/*
 * Calls the controller's primaryToggle while holding the shared controller mutex, so it never runs
 * at the same time as other code holding that lock.
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.FreedomController
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DesktopFreedomPrimaryToggle(
    private val controllerMutex: Mutex,
    private val controller: FreedomController,
) {
    suspend operator fun invoke() {
        controllerMutex.withLock {
            controller.primaryToggle()
        }
    }
}
