/*
 * Update status plus version and installedVersion strings, both empty by default.
 */
package app.stop1984.shared.ui

data class FreedomUpdateState(
    val status: FreedomUpdateStatus = FreedomUpdateStatus.NONE,
    val version: String = "",
    val installedVersion: String = "",
)
