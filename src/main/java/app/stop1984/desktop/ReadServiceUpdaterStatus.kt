/*
 * Returns the service updater's status response, wrapped in Result, without inspecting it.
 */
package app.stop1984.desktop

import app.stop1984.core.update.UpdateIpcResponse

internal fun readServiceUpdaterStatus(serviceUpdater: DesktopServiceUpdater): Result<UpdateIpcResponse> = serviceUpdater.status()
