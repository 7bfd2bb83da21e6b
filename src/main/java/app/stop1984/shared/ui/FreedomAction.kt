/*
 * Lists every action the freedom screen can send, as a sealed set that a handler's when can cover
 * completely; the setting actions carry their new value or mode.
 */
package app.stop1984.shared.ui

import app.stop1984.core.profile.SplitTunnelingMode

sealed interface FreedomAction {
    data object PrimaryToggle : FreedomAction
    data object Refresh : FreedomAction
    data object OpenSettings : FreedomAction
    data object OpenRoom101 : FreedomAction
    data object StartDeviceLink : FreedomAction
    data object OpenTemporaryTelegram : FreedomAction
    data object SyncProfiles : FreedomAction
    data object Logout : FreedomAction
    data class SetGeoBypass(val enabled: Boolean) : FreedomAction
    data class SetSplitTunnel(val enabled: Boolean) : FreedomAction
    data class SetSplitTunnelMode(val mode: SplitTunnelingMode) : FreedomAction
    data object OpenSplitTunnelSettings : FreedomAction
    data class SetKillSwitch(val enabled: Boolean) : FreedomAction
    /**
     * SetLocation is a plain class with no fields, so any two instances compare unequal by
     * identity and it carries no chosen location.
     */
    class SetLocation : FreedomAction
}
