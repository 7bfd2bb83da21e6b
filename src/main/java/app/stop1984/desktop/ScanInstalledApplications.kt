/*
 * Returns the inventory's scan result unchanged, leaving success or failure inside the Result.
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.InstalledApplication

import kotlin.Result

internal suspend fun scanInstalledApplications(
    inventory: WindowsInstalledApplicationInventory,
): Result<List<InstalledApplication>> = inventory.scan()
