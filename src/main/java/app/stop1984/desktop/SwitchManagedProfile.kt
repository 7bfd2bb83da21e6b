/*
 * Selects a managed profile by label while holding the shared controller mutex.
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.FreedomController

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun switchManagedProfile(
    controllerMutex: Mutex,
    controller: FreedomController,
    label: String,
) {
    val selected = controllerMutex.withLock { controller.selectManagedProfile(label) }
    // A false result means the controller refused the switch; the message is set after the lock is
    // released.
    if (!selected) {
        controller.setMessage("Отключите VPN перед сменой профиля")
    }
}
