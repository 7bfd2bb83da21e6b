/*
 * Runs a profile sync on the shared controller under its mutex, then bumps the Stop Shield refresh
 * generation.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableIntState
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.ui.FreedomAction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun runSyncProfiles(
    controllerMutex: Mutex,
    controller: FreedomController,
    stopShieldRefreshGeneration: MutableIntState
) {
    // The increment waits until the sync call returns and the lock is released.
    controllerMutex.withLock { controller.handle(FreedomAction.SyncProfiles) }
    // Bump the generation so Stop Shield refreshes after the profiles sync.
    stopShieldRefreshGeneration.intValue += 1
}
