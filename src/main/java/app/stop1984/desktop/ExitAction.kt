/*
 * Tries a lifecycle disconnect and quits only when it returns true; otherwise it sets a user
 * message, calls endBlockedExit on the bridge, then onExitBlocked.
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.FreedomController
import kotlinx.coroutines.sync.Mutex

/**
 * После disconnect: exitApplication или onExitBlocked. Тот же Mutex, что у disconnect.
 */
internal suspend fun exitAction(
    exitApplication: () -> Unit,
    controller: FreedomController,
    lifecycleBridge: DesktopLifecycleBridge,
    onExitBlocked: () -> Unit,
    controllerMutex: Mutex,
) {
    // Any exception thrown here counts as false, so the exit stays blocked.
    val ok = runCatching { disconnectForLifecycle(controller, controllerMutex) }.getOrDefault(false)
    if (ok) {
        exitApplication()
    } else {
        controller.setMessage("Не удалось безопасно отключить VPN")
        lifecycleBridge.endBlockedExit()
        onExitBlocked()
    }
}
