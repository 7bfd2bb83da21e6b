/*
 * Sends a version request to the VPN service over the Windows pipe; a send error, a decode error
 * or a reply that is not a successful version reply ends the program with an exception.
 */
package app.stop1984.desktop

import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.VpnServiceIpcV3

fun main() {
    val request = VpnServiceIpcV3.versionRequest("launcher-relay-health")
    val responseText = WindowsVpnServiceV3PipeClient()
        .send(request)
        .getOrThrow()
    val response = VpnServiceIpcV3.decodeResponse(responseText, request.requestId)

    require(response.ok && response.data is IpcV3ResponseData.Version) {
        "VPN service relay health check failed"
    }
}
