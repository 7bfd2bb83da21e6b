/*
 * Checks a profile's routing form input and either builds a profile routing override or returns
 * every problem found, each tied to a field and a line. The DNS and split sections are built only
 * when their toggles are on. Both sections add to one error list, so a fault in either section
 * makes the whole result Invalid. Split settings start from the profile's existing override, or
 * from the application policy when there is none. Only the enabled flag, mode, domains and
 * local-network bypass are replaced from the input.
 */
package app.stop1984.shared.logic

import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.DnsEngine
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.DomainRule
import app.stop1984.core.routing.EffectiveDnsPolicyResolver
import app.stop1984.core.routing.ProfileDnsOverride
import app.stop1984.core.routing.ProfileDnsOverrideMode
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.PublicSuffixDatabase
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.routing.SplitRoutingOverride
import app.stop1984.core.routing.SplitRuleSet

internal object ProfileRoutingSettingsValidator {
    fun validate(
        input: ProfileRoutingSettingsInput,
        applicationPolicy: RoutingPolicy,
        existingOverride: ProfileRoutingOverride?,
        dnsEngine: DnsEngine,
        publicSuffixDatabase: PublicSuffixDatabase
    ): ProfileRoutingSettingsResult {
        val errors = mutableListOf<ProfileRoutingInputError>()
        // When the DNS toggle is off, dns is null. Any mode other than CUSTOM carries only the
        // mode, so the custom text is ignored.
        val dns = if (!input.dnsOverrideEnabled) null
        else if (input.dnsMode != ProfileDnsOverrideMode.CUSTOM) {
            ProfileDnsOverride(input.dnsMode)
        } else {
            val supportedProtocols = EffectiveDnsPolicyResolver.supportedProtocols(dnsEngine)
            val upstreams = input.customDnsText.lineSequence()
                .mapIndexedNotNull { index, raw ->
                    val line = raw.trim()
                    if (line.isEmpty()) return@mapIndexedNotNull null
                    val parsed = DnsUpstream.parse(line)
                    if (parsed == null) errors.add(ProfileRoutingInputError(ProfileRoutingInputField.DNS_UPSTREAMS, index + 1, "invalid"))
                    else if (parsed.protocol !in supportedProtocols) {
                        errors.add(ProfileRoutingInputError(ProfileRoutingInputField.DNS_UPSTREAMS, index + 1, "unsupported_protocol"))
                    }
                    parsed?.takeIf { it.protocol in supportedProtocols }
                }
                .distinctBy { it.canonicalValue }
                .toList()
            if (upstreams.isEmpty() && errors.none { it.field == ProfileRoutingInputField.DNS_UPSTREAMS }) {
                errors.add(ProfileRoutingInputError(ProfileRoutingInputField.DNS_UPSTREAMS, 0, "required"))
            }
            ProfileDnsOverride(ProfileDnsOverrideMode.CUSTOM, input.customDnsRoute, upstreams)
        }
        val split = if (!input.splitOverrideEnabled) null else {
            val baseline = existingOverride?.split ?: SplitRoutingOverride(
                applicationPolicy.splitEnabled,
                applicationPolicy.splitMode,
                applicationPolicy.onlyRules,
                applicationPolicy.exceptRules,
                applicationPolicy.bypassLocalNetwork
            )
            val only = parseDomains(input.onlyDomainsText, ProfileRoutingInputField.ONLY_DOMAINS, publicSuffixDatabase, errors)
            val except = parseDomains(input.exceptDomainsText, ProfileRoutingInputField.EXCEPT_DOMAINS, publicSuffixDatabase, errors)
            // Application rules in onlyRules and exceptRules are kept from the baseline; only
            // their domains come from the input.
            val override = baseline.copy(
                enabled = input.splitEnabled,
                mode = input.splitMode,
                onlyRules = baseline.onlyRules.copy(domains = only),
                exceptRules = baseline.exceptRules.copy(domains = except),
                bypassLocalNetwork = input.bypassLocalNetwork
            )
            // ALLOW checks onlyRules; every other mode checks exceptRules.
            val activeRules = if (override.mode == SplitTunnelingMode.ALLOW) override.onlyRules else override.exceptRules
            // An enabled split without rules is accepted only when blocking with the local network bypassed.
            if (override.enabled && activeRules.applications.isEmpty() && activeRules.domains.isEmpty() &&
                (override.mode == SplitTunnelingMode.ALLOW || !override.bypassLocalNetwork)
            ) {
                errors.add(ProfileRoutingInputError(ProfileRoutingInputField.SPLIT_RULES, 0, "empty_selection"))
            }
            override
        }
        if (errors.isNotEmpty()) return ProfileRoutingSettingsResult.Invalid(errors)
        // If the combined override reports isEmpty, Success carries null instead of an empty
        // override.
        return ProfileRoutingSettingsResult.Success(ProfileRoutingOverride(split, dns).takeUnless { it.isEmpty })
    }

    /**
     * Appends errors to the caller's list and returns only the accepted rules. The Set drops
     * duplicate rules, and line numbers are 1-based like the DNS lines.
     */
    private fun parseDomains(
        text: String, field: ProfileRoutingInputField, publicSuffixDatabase: PublicSuffixDatabase,
        errors: MutableList<ProfileRoutingInputError>
    ): Set<DomainRule> = text.lineSequence().mapIndexedNotNull { index, raw ->
        val line = raw.trim()
        if (line.isEmpty()) return@mapIndexedNotNull null
        val parsed = DomainRule.parse(line)
        when {
            parsed == null -> errors.add(ProfileRoutingInputError(field, index + 1, "invalid"))
            // A line that parses but whose suffix the database rejects as a registrable domain is
            // reported as "public_suffix" and left out of the result.
            !publicSuffixDatabase.acceptsRegistrableDomain(parsed.suffix) -> errors.add(ProfileRoutingInputError(field, index + 1, "public_suffix"))
        }
        parsed?.takeIf { publicSuffixDatabase.acceptsRegistrableDomain(it.suffix) }
    }.toSet()
}
