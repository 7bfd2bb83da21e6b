/*
 * Outcome of a VPN start or stop: success, or a failure with a message safe to show.
 */
package app.stop1984.core.vpn

sealed interface VpnControllerResult {
    data object Success : VpnControllerResult
    data class Failed(val message: String) : VpnControllerResult
}
