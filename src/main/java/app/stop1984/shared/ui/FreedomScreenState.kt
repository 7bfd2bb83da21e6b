/*
 * Gathers everything the screen shows into one immutable snapshot. Every field has a default, so
 * calling the constructor with no arguments gives a valid starting state, and later states are
 * made with copy.
 */
package app.stop1984.shared.ui

import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.vpn.VpnConnectionStatus

/**
 * With no arguments, the state is status IDLE and account Loading. All counts are zero, geo bypass
 * is on, and split tunneling is off in ALLOW mode. The kill switch and both reconnect flags are
 * off, and the error string is empty.
 */
data class FreedomScreenState(
    val connectionStatus: VpnConnectionStatus = VpnConnectionStatus.IDLE,
    val account: FreedomAccountState = FreedomAccountState.Loading,
    val activeProfileLabel: String = "",
    val transportLabel: String = "Naive",
    val profilesCount: Int = 0,
    val importedProfilesCount: Int = 0,
    val geoBypassEnabled: Boolean = true,
    val splitTunnelEnabled: Boolean = false,
    val splitTunnelMode: SplitTunnelingMode = SplitTunnelingMode.ALLOW,
    val splitTunnelRulesCount: Int = 0,
    val killSwitchEnabled: Boolean = false,
    val temporaryAccess: FreedomTemporaryAccessState = FreedomTemporaryAccessState(),
    val managedHandoverStatus: FreedomManagedHandoverStatus = FreedomManagedHandoverStatus.NONE,
    val deviceSessionRecoveryRequired: Boolean = false,
    val settingsReconnectRequired: Boolean = false,
    val settingsReconnectInProgress: Boolean = false,
    val update: FreedomUpdateState = FreedomUpdateState(),
    val lastError: String = "",
)
