/*
 * The Pro/Admin screen: the managed profiles, each selectable and, where the profile allows DNS or
 * split overrides, openable in the profile routing editor; the StopShield details of the selected
 * profile; and the diagnostics controls. onSelectProfile selects the profile with the given label,
 * onEditProfileRouting opens the routing settings of that label, and onManageRouting opens the
 * routing settings home.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.shared.logic.ManagedProfileRoutingSettings
import app.stop1984.shared.stopshield.StopShieldDetails
import app.stop1984.shared.stopshield.StopShieldState

/**
 * Keeps no state of its own beyond the scroll position. Every user choice leaves through a
 * callback, and the selected profile, the diagnostics flags and the StopShield data come back in
 * as parameters on the next composition. Profiles are identified to the callbacks by label, not by
 * display name.
 */
@Composable
fun Room101Screen(
    state: FreedomScreenState,
    managedProfiles: List<ManagedProfileRoutingSettings>,
    stopShield: StopShieldState?,
    stopShieldDetails: StopShieldDetails?,
    onRefreshStopShield: () -> Unit,
    onSelectProfile: (String) -> Unit,
    onEditProfileRouting: (String) -> Unit,
    onManageRouting: () -> Unit,
    onBack: () -> Unit,
    diagnosticsAutoUpload: Boolean,
    diagnosticsSending: Boolean,
    onDiagnosticsAutoUploadChange: (Boolean) -> Unit,
    onSendDiagnosticLogs: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Surface fills the screen and paints the background, so the area below a short column is
    // not left transparent.
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 560dp, and the outer column's horizontal alignment centres it.
            // The frame matches SettingsPage except for the extra settings button at the right of
            // the title row.
            Column(modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = routingBackIcon)
                    // weight(1f) lets the title take the remaining width, which pushes the
                    // settings button to the right edge.
                    Text("Комната 101", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onManageRouting, content = room101SettingsIcon)
                }
                // The controller only switches profiles while the VPN is off.
                val idle = state.connectionStatus == VpnConnectionStatus.IDLE
                // Draws one row per profile in list order and passes the same idle flag to every
                // row. An empty list shows no rows, and the StopShield and diagnostics controls
                // still follow.
                managedProfiles.forEach { profile -> ProfileRow(profile, idle, onSelectProfile, onEditProfileRouting) }
                StopShieldRoom101Details(stopShield, stopShieldDetails)
                // Only triggers the refresh. Any new StopShield data arrives through the
                // stopShield and stopShieldDetails parameters.
                OutlinedButton(onClick = onRefreshStopShield, modifier = Modifier.fillMaxWidth()) { Text("Проверить StopShield") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Отправлять диагностику автоматически", modifier = Modifier.weight(1f))
                    // The switch shows diagnosticsAutoUpload exactly as passed. Unless the caller
                    // feeds the new value back through that parameter, the switch returns to its
                    // old position.
                    Switch(checked = diagnosticsAutoUpload, onCheckedChange = onDiagnosticsAutoUploadChange)
                }
                // Disabled while diagnosticsSending is true, so taps during an upload do not start
                // a second send.
                OutlinedButton(onClick = onSendDiagnosticLogs, enabled = !diagnosticsSending, modifier = Modifier.fillMaxWidth()) { Text("Отправить логи") }
            }
        }
    }
}

/** A row is selectable only with the select capability, no label conflict and the VPN off. */
@Composable
private fun ProfileRow(
    profile: ManagedProfileRoutingSettings,
    idle: Boolean,
    onSelect: (String) -> Unit,
    onEdit: (String) -> Unit,
) {
    // The row that is already selected is also not clickable. For example, with the VPN idle, the
    // select capability present and no conflict, selectable is still false when isSelected is
    // true, so tapping the current profile does nothing.
    val selectable = idle && profile.capabilities.select && !profile.identityConflict && !profile.isSelected
    // The selected profile uses secondaryContainer and the others use surfaceVariant.
    // clickable(enabled = false) keeps a row visible but ignores taps on it.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (profile.isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().clickable(enabled = selectable) { onSelect(profile.label) },
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(profile.displayName, fontWeight = FontWeight.Medium)
                // The if/else is the right operand of the +, so the conflict note is appended only
                // on a conflict. For example, label L, tunnel value T and a conflict give "L · T ·
                // конфликт имени".
                Text(
                    "${profile.label} · ${profile.tunnelType.value}" + if (profile.identityConflict) " · конфликт имени" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The check mark depends only on isSelected, not on whether the VPN is idle.
            if (profile.isSelected) Icon(Icons.Filled.Check, "Выбран", tint = connectedGreen)
            // The edit button is not gated by the VPN state, only by the overrides allowed and the
            // absence of a label conflict. A conflicting profile gets no edit button even when
            // overrides are allowed.
            if ((profile.dnsOverrideAllowed || profile.splitOverrideAllowed) && !profile.identityConflict) {
                IconButton(onClick = { onEdit(profile.label) }, content = room101TuneIcon)
            }
        }
    }
}
