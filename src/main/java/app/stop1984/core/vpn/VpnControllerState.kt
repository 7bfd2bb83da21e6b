/*
 * Immutable snapshot of a VPN connection's status and traffic.
 */
package app.stop1984.core.vpn

/**
 * Only status is required; byte counts default to zero and the session id to null.
 */
data class VpnControllerState(
    val status: VpnConnectionStatus,
    val activeEngine: String = "",
    val activeProfileLabel: String = "",
    val lastError: String = "",
    val trafficSessionId: Long? = null,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val trafficAvailable: Boolean = true
)
