/*
 * The routing settings screens. RoutingSettingsHomeScreen holds the close-to-tray switch, the
 * reconnect banner and the entry to the application-wide routing defaults.
 * ProfileRoutingSettingsScreen edits one managed profile's DNS and split override: the form is
 * filled from the stored override (or the application policy), sections are shown by the
 * profile's capabilities, and Save passes the form through ProfileRoutingSettingsValidator, so
 * only a valid override reaches onApply. Saving needs the Public Suffix List to check domains.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.DnsEngine
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.ProfileDnsOverrideMode
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.routing.SplitRoutingOverride
import app.stop1984.shared.logic.ManagedProfileRoutingSettings
import app.stop1984.shared.logic.ProfileRoutingInputError
import app.stop1984.shared.logic.ProfileRoutingSettingsInput
import app.stop1984.shared.logic.ProfileRoutingSettingsResult
import app.stop1984.shared.logic.ProfileRoutingSettingsValidator

/**
 * Stateless. The reconnect hint and button appear only while reconnectRequired is true, and the
 * button stays disabled while reconnectInProgress is true, so a second reconnect cannot be started
 * during one.
 */
@Composable
fun RoutingSettingsHomeScreen(
    closeToTrayOnClose: Boolean,
    reconnectRequired: Boolean,
    reconnectInProgress: Boolean,
    onCloseToTrayChange: (Boolean) -> Unit,
    onReconnectNow: () -> Unit,
    onOpenAdvancedRouting: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SettingsPage("Настройки", onBack, modifier) {
        LabeledSwitch("Закрывать в трей", closeToTrayOnClose, onCloseToTrayChange)
        if (reconnectRequired) {
            Text("Новые настройки применятся после переподключения", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = onReconnectNow, enabled = !reconnectInProgress) { Text("Переподключить сейчас") }
        }
        // Opens the application-wide routing defaults, as opposed to the per-profile override
        // edited below.
        OutlinedButton(onClick = onOpenAdvancedRouting, modifier = Modifier.fillMaxWidth()) { Text("Split Tun и DNS") }
    }
}

/**
 * Holds the form in local state and writes nothing back until Save or Reset calls onApply.
 */
@Composable
fun ProfileRoutingSettingsScreen(
    profile: ManagedProfileRoutingSettings,
    policy: RoutingPolicy,
    publicSuffixDatabase: PublicSuffixDatabase?,
    publicSuffixLoadFailed: Boolean,
    onApply: (ProfileRoutingOverride) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val stored = profile.routingOverride
    // Uses the stored split override when there is one. Otherwise it builds one from the
    // application policy, so the form opens on the values currently in effect even when the
    // override is off. policy is not a remember key, so a later policy change does not refill an
    // open form.
    val split = stored?.split ?: SplitRoutingOverride(policy.splitEnabled, policy.splitMode, policy.onlyRules, policy.exceptRules, policy.bypassLocalNetwork)
    // Keyed on profile. Whenever a profile argument arrives that is not equal to the previous one,
    // including an updated copy after saving, the form is rebuilt from that profile and any
    // unsaved edits are dropped.
    var input by remember(profile) {
        // Without a stored DNS override the form starts in PROFILE mode, routed through the VPN,
        // with an empty server list. Stored upstreams are written one per line after passing
        // through upstreamCanonicalValue.
        mutableStateOf(
            ProfileRoutingSettingsInput(
                dnsOverrideEnabled = stored?.dns != null,
                dnsMode = stored?.dns?.mode ?: ProfileDnsOverrideMode.PROFILE,
                customDnsRoute = stored?.dns?.customRoute ?: DnsRoute.VPN,
                customDnsText = stored?.dns?.customUpstreams.orEmpty().joinToString("\n", transform = upstreamCanonicalValue),
                splitOverrideEnabled = stored?.split != null,
                splitEnabled = split.enabled,
                splitMode = split.mode,
                onlyDomainsText = split.onlyRules.domains.joinToString("\n") { it.suffix },
                exceptDomainsText = split.exceptRules.domains.joinToString("\n") { it.suffix },
                bypassLocalNetwork = split.bypassLocalNetwork,
            ),
        )
    }
    // Keyed on profile like the form, so errors are cleared when the form resets. Only a rejected
    // save fills the list.
    var errors by remember(profile) { mutableStateOf(emptyList<ProfileRoutingInputError>()) }
    val capabilities = profile.capabilities
    SettingsPage(profile.displayName, onBack, modifier) {
        // Hiding the DNS section without editDns does not clear the DNS fields in input. They are
        // still passed to the validator on save.
        if (capabilities.editDns) {
            LabeledSwitch("Свой DNS для профиля", input.dnsOverrideEnabled) { input = input.copy(dnsOverrideEnabled = it) }
            if (input.dnsOverrideEnabled) {
                Choice(DNS_MODES, input.dnsMode) { input = input.copy(dnsMode = it) }
                // The route and server list appear only in CUSTOM mode. Switching to another mode
                // keeps the typed servers in input.
                if (input.dnsMode == ProfileDnsOverrideMode.CUSTOM) {
                    Choice(DNS_ROUTES, input.customDnsRoute) { input = input.copy(customDnsRoute = it) }
                    OutlinedTextField(
                        value = input.customDnsText,
                        onValueChange = { input = input.copy(customDnsText = it) },
                        label = routingDnsServersText,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // Shown when either capability is present. Inside, the split controls need editSplit and
        // the LAN switch needs editLanBypass.
        if (capabilities.editSplit || capabilities.editLanBypass) {
            LabeledSwitch("Свой Split Tun для профиля", input.splitOverrideEnabled) { input = input.copy(splitOverrideEnabled = it) }
            if (input.splitOverrideEnabled) {
                if (capabilities.editSplit) {
                    LabeledSwitch("Split Tun", input.splitEnabled) { input = input.copy(splitEnabled = it) }
                    Choice(SPLIT_MODES, input.splitMode) { input = input.copy(splitMode = it) }
                    // One field edits whichever list the current mode uses. ALLOW shows and writes
                    // onlyDomainsText, while DISALLOW uses exceptDomainsText. The other list stays
                    // in input unchanged, so switching the mode swaps the visible text.
                    OutlinedTextField(
                        value = if (input.splitMode == SplitTunnelingMode.ALLOW) input.onlyDomainsText else input.exceptDomainsText,
                        onValueChange = {
                            input = if (input.splitMode == SplitTunnelingMode.ALLOW) input.copy(onlyDomainsText = it) else input.copy(exceptDomainsText = it)
                        },
                        label = { Text("Домены, по одному в строке") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (capabilities.editLanBypass) {
                    LabeledSwitch("Локальная сеть без VPN", input.bypassLocalNetwork) { input = input.copy(bypassLocalNetwork = it) }
                }
            }
        }
        errors.forEach { Text(it.text(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Only explains the situation to the user. Save is already disabled because
        // publicSuffixDatabase is null in that case.
        if (publicSuffixLoadFailed) {
            Text("Не удалось загрузить список публичных доменов, сохранение недоступно", color = MaterialTheme.colorScheme.error)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reset skips the validator and sends an empty override, so it works even without the
            // suffix list.
            TextButton(onClick = { onApply(ProfileRoutingOverride()) }, content = routingResetText)
            Button(
                onClick = save@{
                    // TRUSTTUNNEL profiles pass DnsEngine.TRUST_TUNNEL to the validator, and every
                    // other tunnel type passes SING_BOX.
                    val engine = if (profile.tunnelType == TunnelType.TRUSTTUNNEL) DnsEngine.TRUST_TUNNEL else DnsEngine.SING_BOX
                    // If the database is null, the lambda returns before validating. A Success
                    // without an override still hands onApply an empty ProfileRoutingOverride, so
                    // onApply never receives null. Invalid keeps the form as it is and shows the
                    // errors.
                    when (val result = ProfileRoutingSettingsValidator.validate(input, policy, stored, engine, publicSuffixDatabase ?: return@save)) {
                        is ProfileRoutingSettingsResult.Success -> onApply(result.routingOverride ?: ProfileRoutingOverride())
                        is ProfileRoutingSettingsResult.Invalid -> errors = result.errors
                    }
                },
                enabled = publicSuffixDatabase != null,
                content = routingSaveButtonContent,
            )
        }
    }
}

/**
 * List order is the order of the chips on screen.
 */
private val DNS_MODES = listOf(
    ProfileDnsOverrideMode.PROFILE to "Профиля",
    ProfileDnsOverrideMode.APPLICATION to "Приложения",
    ProfileDnsOverrideMode.SYSTEM to "Системный",
    ProfileDnsOverrideMode.CUSTOM to "Свой",
)
/**
 * Internal, so the application defaults screen can reuse the same labels.
 */
internal val DNS_ROUTES = listOf(DnsRoute.VPN to "Через VPN", DnsRoute.DIRECT to "Напрямую")
internal val SPLIT_MODES = listOf(SplitTunnelingMode.ALLOW to "Только выбранные", SplitTunnelingMode.DISALLOW to "Кроме выбранных")

/**
 * Lowercases the field name so it matches the target keys in inputErrorText, for example
 * DNS_UPSTREAMS becomes "dns_upstreams".
 */
private fun ProfileRoutingInputError.text(): String = inputErrorText(field.name.lowercase(), line, reason)

/** One message for a rejected line, shared with the application defaults screen. */
internal fun inputErrorText(target: String, line: Int, reason: String): String {
    val where = when (target) {
        "dns_upstreams" -> "DNS-серверы"
        "only_domains", "except_domains" -> "Домены"
        else -> "Split Tun"
    } + if (line > 0) ", строка $line" else ""
    // An unknown reason is shown as its raw string rather than dropped.
    val why = when (reason) {
        "invalid" -> "неверная запись"
        "unsupported_protocol" -> "протокол не поддерживается"
        "required" -> "укажите хотя бы один сервер"
        "public_suffix" -> "это публичный домен"
        "empty_selection" -> "выберите хотя бы одно приложение или домен"
        else -> reason
    }
    // Where and why are joined as "where: why", for example "DNS-серверы, строка 2: неверная
    // запись".
    return "$where: $why"
}

/** Page frame shared by the settings screens: back button, title and a scrolling column. */
@Composable
internal fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier,
    backIcon: @Composable () -> Unit = routingBackIcon,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same centred 560dp frame that Room101Screen builds inline, but without a trailing action
    // in the title row.
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // backIcon defaults to routingBackIcon, and callers may pass another icon.
                    IconButton(onClick = onBack, content = backIcon)
                    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                }
                // The content runs in the inner column's scope, so its children get 10dp spacing
                // and the 560dp cap.
                content()
            }
        }
    }
}

/**
 * A controlled switch that shows checked exactly as given. The label takes all the width left of
 * the switch.
 */
@Composable
internal fun LabeledSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Highlights every chip whose value equals selected by ==. A selected value not in options
 * highlights none, and duplicate values would highlight each copy. A tap only reports the value,
 * and the caller must pass it back as selected.
 */
@Composable
internal fun <T> Choice(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) -> FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) }) }
    }
}
