/*
 * Edits the application-wide routing defaults: split tunneling (on/off, mode, the applications and
 * domains of the set for the chosen mode, local-network bypass) and DNS (source, route and custom
 * servers). Applications come from the installed list (searchable) or from a picked .exe. Save
 * checks the form with validateApplicationDefaults and hands a valid policy to onApply; a false
 * return means the desktop could not store it.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.ApplicationRule
import app.stop1984.core.routing.DnsPolicy
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.DnsSource
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.DomainRule
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.shared.logic.InstalledApplication
import app.stop1984.shared.logic.filterInstalledApplications

/**
 * The form keeps the ALLOW and the other mode's application sets and domain texts side by side.
 * Switching mode only changes which pair is shown and edited, and both pairs are saved together.
 */
@Composable
fun ApplicationDefaultsSettingsScreen(
    policy: RoutingPolicy,
    requestedSplitMode: SplitTunnelingMode?,
    installedApplications: List<InstalledApplication>,
    installedApplicationsLoading: Boolean,
    installedApplicationsError: Boolean,
    publicSuffixDatabase: PublicSuffixDatabase?,
    onRefreshInstalledApplications: () -> Unit,
    onPickExecutable: () -> ApplicationRule?,
    onApply: (RoutingPolicy) -> Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A requested mode comes from the split switch or mode chip of the freedom screen, so the form
    // opens with split on in that mode.
    var form by remember(policy, requestedSplitMode) {
        // The state is keyed on policy and requestedSplitMode. A new policy instance or a
        // different request rebuilds the form from the policy and drops unsaved edits. Domains are
        // shown one suffix per line, and custom DNS one canonical value per line.
        mutableStateOf(
            ApplicationDefaultsForm(
                splitEnabled = policy.splitEnabled || requestedSplitMode != null,
                splitMode = requestedSplitMode ?: policy.splitMode,
                onlyApplications = policy.onlyRules.applications,
                exceptApplications = policy.exceptRules.applications,
                onlyDomainsText = policy.onlyRules.domains.joinToString("\n") { it.suffix },
                exceptDomainsText = policy.exceptRules.domains.joinToString("\n") { it.suffix },
                bypassLocalNetwork = policy.bypassLocalNetwork,
                dnsSource = policy.dns.source,
                dnsRoute = policy.dns.route,
                dnsText = policy.dns.customUpstreams.joinToString("\n", transform = upstreamCanonicalValue),
            ),
        )
    }
    // query, errors and saveFailed have no keys, so they survive a form rebuild. Errors stay on
    // screen until the next Save press replaces them.
    var query by remember { mutableStateOf("") }
    var errors by remember { mutableStateOf(emptyList<DefaultsValidationError>()) }
    var saveFailed by remember { mutableStateOf(false) }
    // ALLOW edits onlyApplications and onlyDomainsText. Any other mode edits the except pair.
    val allow = form.splitMode == SplitTunnelingMode.ALLOW
    val selected = if (allow) form.onlyApplications else form.exceptApplications
    // Writes back only into the set of the current mode. The other mode's set is left as it was,
    // so switching back shows it again.
    fun setSelected(rules: Set<ApplicationRule>) {
        form = if (allow) form.copy(onlyApplications = rules) else form.copy(exceptApplications = rules)
    }
    SettingsPage("Split Tun и DNS", onBack, modifier, appDefaultsBackIcon) {
        // Turning split off keeps the chosen rules in the form. They are still validated and
        // saved.
        LabeledSwitch("Split Tun", form.splitEnabled) { form = form.copy(splitEnabled = it) }
        Choice(SPLIT_MODES, form.splitMode) { form = form.copy(splitMode = it) }
        Text("Приложения", style = MaterialTheme.typography.titleSmall)
        // Chosen rules stay listed (sorted by path) even when they are not among the installed
        // applications, for example a picked .exe.
        selected.sortedWith(ApplicationRuleKeyComparator<ApplicationRule>()).forEach { rule ->
            CheckRow(rule.path, true) { setSelected(selected - rule) }
        }
        // The search query filters only the installed list below, never the chosen rules listed
        // above.
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = appDefaultsSearchText,
                leadingIcon = appDefaultsSearchIcon,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onRefreshInstalledApplications, content = appDefaultsRefreshIcon)
        }
        when {
            // Loading takes precedence over the error text when both flags are set. When neither
            // is set, nothing is drawn here.
            installedApplicationsLoading -> CircularProgressIndicator()
            installedApplicationsError -> Text("Не удалось получить список приложений", color = MaterialTheme.colorScheme.error)
        }
        // Installed entries whose rule is already chosen are hidden, so an application never
        // appears in both lists. Checking an entry adds its rule, and on recomposition that rule
        // moves to the chosen list.
        filterInstalledApplications(installedApplications, query).filter { it.rule !in selected }.forEach { application ->
            CheckRow(application.displayName, false) { setSelected(selected + application.rule) }
        }
        // A null result from onPickExecutable leaves the selection unchanged.
        OutlinedButton(onClick = { onPickExecutable()?.let { setSelected(selected + it) } }, content = appDefaultsPickExeButtonContent)
        // Domain text is kept raw while editing. It is parsed only when Save is pressed.
        OutlinedTextField(
            value = if (allow) form.onlyDomainsText else form.exceptDomainsText,
            onValueChange = { form = if (allow) form.copy(onlyDomainsText = it) else form.copy(exceptDomainsText = it) },
            label = { Text("Домены, по одному в строке") },
            modifier = Modifier.fillMaxWidth(),
        )
        // This flag also affects validation: a DISALLOW split with local-network bypass on may be
        // saved with no rules.
        LabeledSwitch("Локальная сеть без VPN", form.bypassLocalNetwork) { form = form.copy(bypassLocalNetwork = it) }
        Text("DNS", style = MaterialTheme.typography.titleSmall)
        // Profile DNS always goes through the VPN and system DNS directly; only custom servers
        // have a route to choose.
        Choice(DNS_SOURCES, form.dnsSource) {
            // The previous route is kept only for CUSTOM. For example, switching SYSTEM to CUSTOM
            // leaves the route DIRECT until the user changes it.
            form = form.copy(dnsSource = it, dnsRoute = if (it == DnsSource.SYSTEM) DnsRoute.DIRECT else if (it == DnsSource.PROFILE) DnsRoute.VPN else form.dnsRoute)
        }
        // dnsText stays in the form while hidden. Validation ignores it for sources other than
        // CUSTOM, and the saved policy then has no custom servers.
        if (form.dnsSource == DnsSource.CUSTOM) {
            Choice(DNS_ROUTES, form.dnsRoute) { form = form.copy(dnsRoute = it) }
            OutlinedTextField(
                value = form.dnsText,
                onValueChange = { form = form.copy(dnsText = it) },
                label = appDefaultsDnsServersText,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Each error carries its field target, a line number counted from 1 when it concerns one
        // line, and a reason code, all passed to inputErrorText.
        errors.forEach { Text(inputErrorText(it.target, it.line, it.reason), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        if (saveFailed) Text("Не удалось сохранить настройки", color = MaterialTheme.colorScheme.error)
        if (publicSuffixDatabase == null) Text("Список публичных доменов не загружен, сохранение недоступно", color = MaterialTheme.colorScheme.error)
        Button(
            onClick = save@{
                // The button is already disabled without the database, so this return only guards
                // the click handler.
                val database = publicSuffixDatabase ?: return@save
                val (updated, found) = validateApplicationDefaults(policy, form, database)
                errors = found
                // The && short-circuits, so onApply runs only for a valid form. An invalid form
                // resets saveFailed to false, and a valid form sets it to true only when onApply
                // returns false.
                saveFailed = updated != null && !onApply(updated)
            },
            enabled = publicSuffixDatabase != null,
            content = appDefaultsSaveButtonContent,
        )
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The new checked value is ignored. The caller's onToggle decides the effect, removing a
        // rule from checked rows and adding one from unchecked rows.
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Text(label)
    }
}

private val DNS_SOURCES = listOf(DnsSource.PROFILE to "Профиля", DnsSource.SYSTEM to "Системный", DnsSource.CUSTOM to "Свой")

/**
 * Domains and DNS servers are held as raw multi-line text, so half-typed input survives
 * recomposition. Both modes' application sets are kept so a mode switch loses nothing.
 */
internal data class ApplicationDefaultsForm(
    val splitEnabled: Boolean,
    val splitMode: SplitTunnelingMode,
    val onlyApplications: Set<ApplicationRule>,
    val exceptApplications: Set<ApplicationRule>,
    val onlyDomainsText: String,
    val exceptDomainsText: String,
    val bypassLocalNetwork: Boolean,
    val dnsSource: DnsSource,
    val dnsRoute: DnsRoute,
    val dnsText: String,
)

/**
 * Builds the policy from the form, or returns the errors with a null policy. Domains must parse
 * and must not be public suffixes; custom DNS needs at least one valid server; an enabled split
 * needs rules for its mode, except a DISALLOW split that bypasses the local network.
 */
internal fun validateApplicationDefaults(
    policy: RoutingPolicy,
    form: ApplicationDefaultsForm,
    publicSuffixDatabase: PublicSuffixDatabase,
): Pair<RoutingPolicy?, List<DefaultsValidationError>> {
    // Every field adds to this list, so one Save press reports all problems instead of stopping at
    // the first.
    val errors = mutableListOf<DefaultsValidationError>()
    fun domains(text: String, target: String): Set<DomainRule> = text.lineSequence().mapIndexedNotNull { index, raw ->
        val line = raw.trim().ifEmpty { return@mapIndexedNotNull null }
        val rule = DomainRule.parse(line)
        // A line that fails to parse gets "invalid". A parsed rule whose suffix the database does
        // not accept gets "public_suffix".
        when {
            rule == null -> errors += DefaultsValidationError(target, index + 1, "invalid")
            !publicSuffixDatabase.acceptsRegistrableDomain(rule.suffix) -> errors += DefaultsValidationError(target, index + 1, "public_suffix")
            else -> return@mapIndexedNotNull rule
        }
        // Both error branches fall through to here, so the bad line is left out of the set.
        null
    }.toSet()
    // Both texts are validated whatever the mode and whether split is on. An error in the text of
    // the mode not on screen still blocks saving.
    val only = domains(form.onlyDomainsText, "only_domains")
    val except = domains(form.exceptDomainsText, "except_domains")
    // The sequence is lazy, so its errors are added only when toList runs, which happens before
    // the required check below. Of lines with the same canonicalValue, only the first is kept.
    val upstreams = if (form.dnsSource != DnsSource.CUSTOM) emptyList() else form.dnsText.lineSequence().mapIndexedNotNull { index, raw ->
        val line = raw.trim().ifEmpty { return@mapIndexedNotNull null }
        val upstream = DnsUpstream.parse(line)
        if (upstream == null) errors += DefaultsValidationError("dns_upstreams", index + 1, "invalid")
        upstream
    }.distinctBy { it.canonicalValue }.toList()
    if (form.dnsSource == DnsSource.CUSTOM && upstreams.isEmpty() && errors.none { it.target == "dns_upstreams" }) {
        errors += DefaultsValidationError("dns_upstreams", reason = "required")
    }
    // Fields of the incoming policy that the form does not edit are carried over unchanged. The
    // policy is built even when errors exist and is discarded below.
    val updated = policy.copy(
        splitEnabled = form.splitEnabled,
        splitMode = form.splitMode,
        onlyRules = policy.onlyRules.copy(applications = form.onlyApplications, domains = only),
        exceptRules = policy.exceptRules.copy(applications = form.exceptApplications, domains = except),
        bypassLocalNetwork = form.bypassLocalNetwork,
        dns = DnsPolicy(form.dnsSource, form.dnsRoute, upstreams),
    )
    val active = updated.activeRules
    // The check reads updated.activeRules. An enabled ALLOW split with no rules fails. A DISALLOW
    // split with no rules passes only when it bypasses the local network. A disabled split never
    // fails here.
    if (updated.splitEnabled && active.applications.isEmpty() && active.domains.isEmpty() &&
        (updated.splitMode == SplitTunnelingMode.ALLOW || !updated.bypassLocalNetwork)
    ) {
        errors += DefaultsValidationError("split_rules", reason = "empty_selection")
    }
    // The error list is returned in both cases and is empty on success, so the screen clears old
    // errors after a valid save.
    return (updated.takeIf { errors.isEmpty() }) to errors
}
