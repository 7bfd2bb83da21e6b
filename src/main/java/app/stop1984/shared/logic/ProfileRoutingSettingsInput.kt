/*
 * Carries raw profile routing form values: DNS override choices, including free-text custom DNS,
 * and split-tunnelling choices with domain lists kept as unparsed text.
 */
package app.stop1984.shared.logic

import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.ProfileDnsOverrideMode

data class ProfileRoutingSettingsInput(
    val dnsOverrideEnabled: Boolean,
    val dnsMode: ProfileDnsOverrideMode,
    val customDnsRoute: DnsRoute,
    val customDnsText: String,
    val splitOverrideEnabled: Boolean,
    val splitEnabled: Boolean,
    val splitMode: SplitTunnelingMode,
    val onlyDomainsText: String,
    val exceptDomainsText: String,
    val bypassLocalNetwork: Boolean,
)
