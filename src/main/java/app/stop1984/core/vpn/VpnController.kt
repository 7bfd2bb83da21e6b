/*
 * Suspending calls to start and stop a VPN; refresh returns a current state snapshot.
 */
package app.stop1984.core.vpn

interface VpnController {
    suspend fun start()
    suspend fun stop()
    suspend fun refresh(): VpnControllerState
}
