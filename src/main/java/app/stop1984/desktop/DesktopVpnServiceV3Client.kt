/*
 * Sends one IpcV3Request to the VPN service and returns the reply text.
 */
package app.stop1984.desktop

import app.stop1984.core.ipc.IpcV3Request

fun interface DesktopVpnServiceV3Client { fun send(request: IpcV3Request): Result<String> }
