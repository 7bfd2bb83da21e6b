/*
 * Arms a relaunch into the given target version and returns a cancellable handle.
 */
package app.stop1984.desktop

fun interface DesktopUpdateRelauncher {
    fun arm(targetVersion: String): Result<DesktopUpdateRelaunchHandle>
}
