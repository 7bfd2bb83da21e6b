/*
 * Asks the service updater to prepare, and returns its Result-wrapped response unchanged.
 */
package app.stop1984.desktop

import app.stop1984.core.update.UpdateIpcResponse

internal fun prepareServiceUpdate(serviceUpdater: DesktopServiceUpdater): Result<UpdateIpcResponse> = serviceUpdater.prepare()
