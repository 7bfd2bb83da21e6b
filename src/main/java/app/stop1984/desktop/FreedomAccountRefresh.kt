/*
 * Refreshes the account without showing progress, under controllerMutex, so it never overlaps
 * other work holding that mutex.
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.FreedomController
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun refreshFreedomAccountLocked(
    controllerMutex: Mutex,
    controller: FreedomController,
) {
    controllerMutex.withLock {
        controller.refreshAccount(updateLoading = false)
    }
}
