/*
 * Sends encoded v3 IPC requests through a desktop VPN relay and reads the reply as text.
 */
package app.stop1984.desktop

import app.stop1984.core.ipc.IpcV3Request
import app.stop1984.core.ipc.VpnServiceIpcV3

internal class WindowsVpnServiceV3PipeClient(
    private val relay: DesktopVpnRelay = initializeDesktopVpnRelay(),
) : DesktopVpnServiceV3Client {
    /**
     * runCatching turns encoding, relay and decoding exceptions into a failed Result.
     */
    override fun send(request: IpcV3Request): Result<String> = runCatching {
        relay.exchange(VpnServiceIpcV3.encodeRequest(request)).decodeToString()
    }
}
