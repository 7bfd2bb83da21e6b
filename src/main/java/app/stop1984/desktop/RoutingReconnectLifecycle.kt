/*
 * Decides when a routing change needs a VPN reconnect, and detects exactly once the connection
 * attempt that counts as that reconnect.
 */
package app.stop1984.desktop

import app.stop1984.core.vpn.VpnConnectionStatus

fun routingChangeRequiresReconnect(status: VpnConnectionStatus): Boolean =
    status == VpnConnectionStatus.CONNECTING || status == VpnConnectionStatus.CONNECTED

/**
 * Once a reconnect is required, an IDLE state must be observed before the
 * next connecting or connected state is accepted as the reconnect.
 */
class RoutingReconnectLifecycle {
    private var idleObservedAfterRequirement = false

    fun observe(
        vpnStateInitialized: Boolean,
        reconnectRequired: Boolean,
        status: VpnConnectionStatus,
    ): Boolean {
        if (!reconnectRequired) {
            idleObservedAfterRequirement = false
            return false
        }
        if (!vpnStateInitialized) return false
        if (status == VpnConnectionStatus.IDLE) {
            idleObservedAfterRequirement = true
            return false
        }
        // Fires only when IDLE was seen after the requirement and the status is now CONNECTING or
        // CONNECTED, clearing the flag so it fires once: IDLE gives false, then CONNECTING gives
        // true, then CONNECTED gives false.
        return idleObservedAfterRequirement &&
            (status == VpnConnectionStatus.CONNECTING || status == VpnConnectionStatus.CONNECTED)
                .also { if (it) idleObservedAfterRequirement = false }
    }

    fun applied() {
        idleObservedAfterRequirement = false
    }
}
