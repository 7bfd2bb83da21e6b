/*
 * Disconnects during process shutdown within one time limit for the whole call.
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.FreedomController
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Отключение при завершении процесса: disconnect с общим ограничением 5,5 с.
 */
internal suspend fun shutdownHook(controller: FreedomController, controllerMutex: Mutex) {
    // On timeout the block is cancelled and the null result is discarded, so a slow disconnect
    // simply ends.
    withTimeoutOrNull(5_500L) {
        disconnectForLifecycle(controller, controllerMutex, 20)
    }
}
