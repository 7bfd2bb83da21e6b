/*
 * Installs the target service version and arms a relaunch, returning the updater's result.
 */
package app.stop1984.desktop

fun scheduledInstallAndRelaunch(
    serviceUpdater: DesktopServiceUpdater,
    targetVersion: String
): Result<Unit> = serviceUpdater.installAndArmRelaunch(targetVersion)
