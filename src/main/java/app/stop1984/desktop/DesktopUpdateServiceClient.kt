/*
 * Sends one update IPC request and returns the service's response as a Result.
 */
package app.stop1984.desktop

import app.stop1984.core.update.UpdateIpcRequest
import app.stop1984.core.update.UpdateIpcResponse

fun interface DesktopUpdateServiceClient { fun send(request: UpdateIpcRequest): Result<UpdateIpcResponse> }
