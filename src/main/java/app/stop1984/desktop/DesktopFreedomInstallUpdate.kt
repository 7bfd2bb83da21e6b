/*
 * Drives a desktop update install. It first marks the shared update state as INSTALLING, then
 * disconnects through disconnectForUpdate under the controller mutex, and then schedules the
 * service update on the IO dispatcher. Only a successful schedule exits the application. A failed
 * disconnect or a failed install request sets the state to ERROR with the same two versions.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.ui.FreedomUpdateState
import app.stop1984.shared.ui.FreedomUpdateStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal class DesktopFreedomInstallUpdate(
    private val targetVersion: String,
    private val installedAppVersion: String,
    private val controller: FreedomController,
    private val controllerMutex: Mutex,
    private val exitApplication: () -> Unit,
    private val updateState: MutableState<FreedomUpdateState>,
    private val serviceUpdater: DesktopServiceUpdater,
) {
    suspend operator fun invoke() {
        updateState.value =
            FreedomUpdateState(
                FreedomUpdateStatus.INSTALLING,
                targetVersion,
                installedAppVersion,
            )
        // Scheduling runs only if disconnectForUpdate returns true. Otherwise a failure Result is
        // built so that both paths share the success check below.
        val disconnected = disconnectForUpdate(controller, controllerMutex)
        val updateScheduled =
            if (!disconnected) {
                Result.failure<Unit>(
                    IllegalStateException("VPN teardown did not reach idle"),
                )
            } else {
                withContext(Dispatchers.IO) {
                    // installAndArmRelaunch already returns a Result; a failed one stays a failure.
                    serviceUpdater.installAndArmRelaunch(targetVersion)
                }
            }
        if (updateScheduled.isSuccess) {
            exitApplication()
        } else {
            updateState.value =
                FreedomUpdateState(
                    FreedomUpdateStatus.ERROR,
                    targetVersion,
                    installedAppVersion,
                )
        }
    }
}
