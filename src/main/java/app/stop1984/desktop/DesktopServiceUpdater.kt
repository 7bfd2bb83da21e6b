/*
 * Talks to the desktop update service through the client and returns each outcome as a Result
 * rather than throwing. prepare first checks the reported schema and service versions against this
 * app. installAndArmRelaunch arms a relaunch before it requests installation, and cancels the
 * relaunch whenever that request fails or is not accepted. Request ids come from one process-wide
 * counter, and toFreedomUpdateState maps service responses to UI state.
 */
package app.stop1984.desktop

import app.stop1984.core.update.UpdateIpcResponse
import app.stop1984.core.update.UpdateServiceIpc
import app.stop1984.core.update.UpdateState
import app.stop1984.shared.ui.FreedomUpdateState
import app.stop1984.shared.ui.FreedomUpdateStatus
import java.util.concurrent.atomic.AtomicLong

class DesktopServiceUpdater(
    private val currentVersion: String,
    private val client: DesktopUpdateServiceClient,
    private val relauncher: DesktopUpdateRelauncher
) {
    fun prepare(): Result<UpdateIpcResponse> = runCatching {
    val version = client.send(UpdateServiceIpc.versionRequest(requestId("version"))).getOrThrow()
    // Any failing check ends in a failed Result, so prepare is only sent to a service whose
    // version matches this app's version.
    require(version.schemaVersion == 1)
    require(version.ipcSchemaVersion == 1)
    require(version.serviceVersion == currentVersion) { "Application and service versions do not match" }
    client.send(UpdateServiceIpc.prepareRequest(requestId("prepare"))).getOrThrow()
}

    fun status(): Result<UpdateIpcResponse> =
    client.send(UpdateServiceIpc.statusRequest(requestId("status")))

    fun installAndArmRelaunch(targetVersion: String): Result<Unit> = runCatching {
    require(targetVersion.isProductVersion()) { "Update target version is invalid" }
    require(targetVersion != currentVersion) { "Update target must differ from the current version" }
    // Arming first means that a failure to arm returns before any install request reaches the
    // service.
    val relaunch = relauncher.arm(targetVersion).getOrThrow()
    val response = client.send(UpdateServiceIpc.installRequest(requestId("install")))
    response.onFailure { relaunch.cancel(); throw it }
    val value = response.getOrThrow()
    // The response is accepted only when it is ok, in INSTALLING and for the same target; for
    // example, target "2.0.0" answered with "2.0.1" cancels the relaunch.
    if (!value.ok ||
        value.state != UpdateState.INSTALLING ||
        value.targetVersion != targetVersion
    ) {
        relaunch.cancel()
        error(value.errorCode ?: "Update service rejected installation")
    }
}

    companion object {
    /**
     * Every instance shares this counter, so ids differ across the whole process; for example, the
     * third request overall gets an id such as "desktop-status-3".
     */
    private val REQUEST_COUNTER = AtomicLong()

    private fun requestId(command: String): String =
        "desktop-$command-${REQUEST_COUNTER.incrementAndGet()}"
}
}

fun UpdateIpcResponse.toFreedomUpdateState(
    installedVersion: String,
    manual: Boolean = false
): FreedomUpdateState = when (state) {
    UpdateState.CHECKING -> FreedomUpdateState(
        status = FreedomUpdateStatus.CHECKING,
        installedVersion = installedVersion
    )

    UpdateState.DOWNLOADING -> FreedomUpdateState(
        status = FreedomUpdateStatus.DOWNLOADING,
        version = targetVersion.orEmpty(),
        installedVersion = installedVersion
    )

    UpdateState.READY -> FreedomUpdateState(
        status = FreedomUpdateStatus.AVAILABLE,
        version = targetVersion.orEmpty(),
        installedVersion = installedVersion
    )

    UpdateState.INSTALLING -> FreedomUpdateState(
        status = FreedomUpdateStatus.INSTALLING,
        version = targetVersion.orEmpty(),
        installedVersion = installedVersion
    )

    // The listed channel errors stay hidden during automatic checks and show as an idle state,
    // while a manual check still reports ERROR.
    UpdateState.ERROR -> if (!manual && errorCode in SILENT_CHANNEL_ERRORS) {
        FreedomUpdateState(installedVersion = installedVersion)
    } else {
        FreedomUpdateState(
            status = FreedomUpdateStatus.ERROR,
            version = targetVersion.orEmpty(),
            installedVersion = installedVersion
        )
    }

    UpdateState.IDLE,
    UpdateState.UP_TO_DATE,
    UpdateState.CANCELLED ->
        FreedomUpdateState(installedVersion = installedVersion)
}

private val SILENT_CHANNEL_ERRORS = setOf(
    "channel_unreachable",
    "invalid_manifest_size"
)

internal fun String.isProductVersion(): Boolean {
    val parts = split('.')
    // A version needs exactly three non-empty, all-digit parts: "1.10.0" passes, while "1.2",
    // "1..3" and "v1.2.3" fail.
    return parts.size == 3 && parts.all { it.isNotEmpty() && it.all { char -> char in '0'..'9' } }
}
