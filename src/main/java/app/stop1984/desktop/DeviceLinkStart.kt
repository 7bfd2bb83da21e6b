/*
 * Starts device linking under controllerMutex, then handles the returned effect after the lock is
 * released; every effect except OpenExternalUrl is ignored.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.FreedomControllerEffect
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun startDeviceLinkLocked(
    controllerMutex: Mutex,
    controller: FreedomController,
    externalRefreshPending: MutableState<Boolean>,
    focusSignal: MutableState<Int>,
) {
    when (val effect = controllerMutex.withLock { controller.startDeviceLink() }) {
        is FreedomControllerEffect.OpenExternalUrl -> {
            // Only a successful open marks an external refresh as pending and raises focusSignal.
            if (openExternalUrl(effect.url)) {
                externalRefreshPending.value = true
                focusSignal.value += 1
            }
        }
        else -> Unit
    }
}
