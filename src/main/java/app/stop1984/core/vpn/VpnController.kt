/*
 * Suspending calls to start and stop a VPN, each reporting a VpnControllerResult; refresh returns a current state snapshot.
 */
package app.stop1984.core.vpn

interface VpnController {
    suspend fun start(): VpnControllerResult
    suspend fun stop(): VpnControllerResult
    suspend fun refresh(): VpnControllerState
}
