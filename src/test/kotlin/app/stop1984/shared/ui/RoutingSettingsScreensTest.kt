/*
 * Compose UI tests for the per-profile routing screen and the application defaults screen, plus
 * direct tests of the defaults validation. A save with invalid input shows an error and applies
 * nothing, while a valid one passes the result to the apply callback, which the tests record. A
 * three-rule public suffix list keeps the domain checks small; the last test loads the bundled
 * list from resources.
 */
package app.stop1984.shared.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import app.stop1984.core.access.ProfileCapabilities
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.DnsSource
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.ProfileDnsOverride
import app.stop1984.core.routing.ProfileDnsOverrideMode
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.shared.logic.ManagedProfileRoutingSettings
import app.stop1984.generated.resources.Res
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class RoutingSettingsScreensTest {
    /**
     * Rules com, uk and co.uk, so co.uk is a public suffix while example.co.uk is registrable.
     */
    private val psl = PublicSuffixDatabase.parse("com\nuk\nco.uk\n")

    /**
     * A VLESS profile with fixed flags; only its routing override varies between tests.
     */
    private fun profile(override: ProfileRoutingOverride?) = ManagedProfileRoutingSettings(
        "nl-1", "Нидерланды", TunnelType.VLESS, true, true, true, false, override, capabilities = ProfileCapabilities.FULL,
    )

    @Test
    fun profileSaveChecksDnsForTheProfileEngineAndAppliesValidOverride() = runComposeUiTest {
        val applied = mutableListOf<ProfileRoutingOverride>()
        val custom = ProfileRoutingOverride(dns = ProfileDnsOverride(ProfileDnsOverrideMode.CUSTOM))
        setContent { ProfileRoutingSettingsScreen(profile(custom), RoutingPolicy(), psl, false, { applied += it }, {}) }
        // A VLESS profile runs through sing-box, which takes no DNS stamps.
        onNodeWithText("DNS-серверы").performTextInput("sdns://AQcAAAAAAAAA")
        onNodeWithText("Сохранить").performClick()
        // The error names the field and its 1-based line before the reason, and nothing is
        // applied.
        onNodeWithText("DNS-серверы, строка 1: протокол не поддерживается").assertExists()
        assertEquals(emptyList(), applied)
        onNodeWithText("DNS-серверы").performTextReplacement("tls://1.1.1.1")
        onNodeWithText("Сохранить").performClick()
        // A valid save keeps CUSTOM mode, routes DNS through the VPN and stores the parsed
        // upstream; listOfNotNull makes the expected list empty if parsing fails.
        assertEquals(ProfileDnsOverride(ProfileDnsOverrideMode.CUSTOM, DnsRoute.VPN, listOfNotNull(DnsUpstream.parse("tls://1.1.1.1"))), applied.single().dns)
    }

    @Test
    fun profileResetAppliesEmptyOverride() = runComposeUiTest {
        val applied = mutableListOf<ProfileRoutingOverride>()
        setContent { ProfileRoutingSettingsScreen(profile(null), RoutingPolicy(), null, true, { applied += it }, {}) }
        onNodeWithText("Сбросить").performClick()
        // Reset applies an empty override rather than null.
        assertEquals(listOf(ProfileRoutingOverride()), applied)
    }

    @Test
    fun defaultsSaveCallsApplyWithChangedPolicy() = runComposeUiTest {
        val applied = mutableListOf<RoutingPolicy>()
        setContent {
            ApplicationDefaultsSettingsScreen(
                RoutingPolicy(), SplitTunnelingMode.DISALLOW, emptyList(), false, false, psl, {}, { null }, { applied += it; true }, {},
            )
        }
        // In DISALLOW mode this field fills the except rules, and any entry turns split tunnelling
        // on.
        onNodeWithText("Домены, по одному в строке").performTextInput("example.com")
        onNodeWithText("Сохранить").performClick()
        val policy = applied.single()
        assertTrue(policy.splitEnabled)
        assertEquals(SplitTunnelingMode.DISALLOW, policy.splitMode)
        assertEquals(listOf("example.com"), policy.exceptRules.domains.map { it.suffix })
    }

    @Test
    fun defaultsValidationRules() {
        // An enabled ALLOW split with three domain lines and custom DNS but no upstreams, built to
        // fail three checks at once.
        val form = ApplicationDefaultsForm(
            true, SplitTunnelingMode.ALLOW, emptySet(), emptySet(), "co.uk\nexample.co.uk\n-bad-", "", false,
            DnsSource.CUSTOM, DnsRoute.VPN, "",
        )
        val (policy, errors) = validateApplicationDefaults(RoutingPolicy(), form, psl)
        assertNull(policy)
        assertEquals(
            listOf(
                DefaultsValidationError("only_domains", 1, "public_suffix"),
                DefaultsValidationError("only_domains", 3, "invalid"),
                DefaultsValidationError("dns_upstreams", 0, "required"),
            ),
            errors,
        )
        // Without domains, an enabled ALLOW split has nothing to route; DISALLOW with the LAN bypass is accepted.
        val empty = form.copy(onlyDomainsText = "", dnsSource = DnsSource.SYSTEM)
        assertEquals(listOf(DefaultsValidationError("split_rules", 0, "empty_selection")), validateApplicationDefaults(RoutingPolicy(), empty, psl).second)
        val bypass = empty.copy(splitMode = SplitTunnelingMode.DISALLOW, bypassLocalNetwork = true)
        assertEquals(emptyList(), validateApplicationDefaults(RoutingPolicy(), bypass, psl).second)
    }

    @Test
    fun bundledPublicSuffixListLoadsAndRejectsPublicSuffixes() {
        // Reads the bundled list as a compose resource and parses it like the small list above.
        val bundled = PublicSuffixDatabase.parse(runBlocking { Res.readBytes("files/public_suffix_list.dat") }.decodeToString())
        // co.uk must be rejected and example.co.uk accepted, as with the small list.
        assertFalse(bundled.acceptsRegistrableDomain("co.uk"))
        assertTrue(bundled.acceptsRegistrableDomain("example.co.uk"))
    }
}
