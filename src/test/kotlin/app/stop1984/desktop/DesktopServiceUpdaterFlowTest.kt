/*
 * Drives DesktopServiceUpdater against scripted fakes of the update service and the relauncher,
 * covering both the happy path and refusals. The service fake records each command it receives and
 * answers by command kind. The relauncher fake logs arm and cancel calls, so the tests can assert
 * the exact order of traffic on both sides.
 */
package app.stop1984.desktop

import app.stop1984.core.update.UpdateCommand
import app.stop1984.core.update.UpdateIpcRequest
import app.stop1984.core.update.UpdateIpcResponse
import app.stop1984.core.update.UpdateState
import app.stop1984.shared.ui.FreedomUpdateState
import app.stop1984.shared.ui.FreedomUpdateStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopServiceUpdaterFlowTest {
    /** Answers as the update service does: its version, a downloaded release, then installation. */
    private class UpdateService(val serviceVersion: String, val installTarget: String = "1.1.0") : DesktopUpdateServiceClient {
        /**
         * Kept in arrival order, so tests can check which commands the updater sent and that it
         * stopped early.
         */
        val commands = mutableListOf<UpdateCommand>()
        override fun send(request: UpdateIpcRequest): Result<UpdateIpcResponse> {
            commands += request.command
            return Result.success(
                when (request.command) {
                    UpdateCommand.VERSION -> UpdateIpcResponse(ok = true, state = UpdateState.IDLE, serviceVersion = serviceVersion, ipcSchemaVersion = 1)
                    UpdateCommand.PREPARE, UpdateCommand.STATUS ->
                        UpdateIpcResponse(ok = true, state = UpdateState.READY, targetVersion = "1.1.0")
                    // The installing reply names installTarget, which a test sets apart from the
                    // requested version to reach the mismatch path.
                    UpdateCommand.INSTALL ->
                        UpdateIpcResponse(ok = true, state = UpdateState.INSTALLING, targetVersion = installTarget)
                },
            )
        }
    }

    private class Relauncher : DesktopUpdateRelauncher {
        val events = mutableListOf<String>()
        override fun arm(targetVersion: String): Result<DesktopUpdateRelaunchHandle> {
            events += "arm $targetVersion"
            // The returned handle's cancel action appends "cancel", so a revoked relaunch shows up
            // in events.
            return Result.success(DesktopUpdateRelaunchHandle { events += "cancel" })
        }
    }

    @Test
    fun preparesOffersAndInstallsAnUpdate() {
        val service = UpdateService("1.0.0")
        val relauncher = Relauncher()
        val updater = DesktopServiceUpdater("1.0.0", service, relauncher)
        // The READY reply with target 1.1.0, against installed 1.0.0, maps to an AVAILABLE offer.
        val offer = updater.prepare().getOrThrow().toFreedomUpdateState(installedVersion = "1.0.0")
        assertEquals(FreedomUpdateState(FreedomUpdateStatus.AVAILABLE, "1.1.0", "1.0.0"), offer)
        assertTrue(updater.installAndArmRelaunch("1.1.0").isSuccess)
        assertEquals(listOf(UpdateCommand.VERSION, UpdateCommand.PREPARE, UpdateCommand.INSTALL), service.commands)
        assertEquals(listOf("arm 1.1.0"), relauncher.events)
    }

    @Test
    fun refusesMismatchedServiceAndCancelsRelaunchOnWrongTarget() {
        val mismatched = UpdateService("0.9.0")
        assertTrue(DesktopServiceUpdater("1.0.0", mismatched, Relauncher()).prepare().isFailure)
        // A service reporting 0.9.0 to an updater at 1.0.0 stops the flow after the VERSION call.
        assertEquals(listOf(UpdateCommand.VERSION), mismatched.commands)

        val relauncher = Relauncher()
        val updater = DesktopServiceUpdater("1.0.0", UpdateService("1.0.0", installTarget = "1.1.1"), relauncher)
        assertTrue(updater.installAndArmRelaunch("1.1.0").isFailure)
        // The relaunch is armed for 1.1.0 and then cancelled, because the install reply names
        // 1.1.1.
        assertEquals(listOf("arm 1.1.0", "cancel"), relauncher.events)
        // Invalid or unchanged targets are refused before anything is armed.
        assertTrue(updater.installAndArmRelaunch("1.1").isFailure)
        assertTrue(updater.installAndArmRelaunch("1.0.0").isFailure)
        assertEquals(2, relauncher.events.size)
    }

    @Test
    fun channelErrorsStayHiddenOnlyDuringAutomaticChecks() {
        // The same failed response is hidden as NONE unless the check was manual, in which case it
        // shows as ERROR.
        val error = UpdateIpcResponse(ok = false, state = UpdateState.ERROR, errorCode = "channel_unreachable")
        assertEquals(FreedomUpdateStatus.NONE, error.toFreedomUpdateState("1.0.0").status)
        assertEquals(FreedomUpdateStatus.ERROR, error.toFreedomUpdateState("1.0.0", manual = true).status)
    }
}
