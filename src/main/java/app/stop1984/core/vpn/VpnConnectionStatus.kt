/*
 * The VPN connection states the client shows.
 */
package app.stop1984.core.vpn

enum class VpnConnectionStatus { IDLE, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
