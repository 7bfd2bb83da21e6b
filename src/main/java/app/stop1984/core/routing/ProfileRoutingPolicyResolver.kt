/*
 * Applies per-profile overrides on top of an application routing policy, and picks a profile's DNS
 * when it has no override. Split fields fall back one by one to application values. DNS is
 * replaced whole through ProfileDnsOverride.toDnsPolicy.
 */
package app.stop1984.core.routing

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.ProfileDnsMode
import app.stop1984.core.profile.TunnelType

object ProfileRoutingPolicyResolver {
    /**
     * Apply only the local-network portion of [profileOverride] to an already
     * resolved application [applicationPolicy]. Fields not covered by the
     * override keep their application-level values.
     */
    fun resolveLocalPolicy(
        applicationPolicy: RoutingPolicy,
        profileOverride: ProfileRoutingOverride?,
    ): RoutingPolicy {
        // A null override or null split keeps every split field from the application. Each field
        // falls back on its own, so an override that sets only enabled still keeps the
        // application's mode and rules.
        val splitOverride = profileOverride?.split
        return applicationPolicy.copy(
            splitEnabled = splitOverride?.enabled ?: applicationPolicy.splitEnabled,
            splitMode = splitOverride?.mode ?: applicationPolicy.splitMode,
            onlyRules = splitOverride?.onlyRules ?: applicationPolicy.onlyRules,
            exceptRules = splitOverride?.exceptRules ?: applicationPolicy.exceptRules,
            bypassLocalNetwork = splitOverride?.bypassLocalNetwork
                ?: applicationPolicy.bypassLocalNetwork,
            dns = profileOverride?.dns?.toDnsPolicy(applicationPolicy.dns)
                ?: applicationPolicy.dns,
        )
    }

    /**
     * Default DNS for a profile without an override: TrustTunnel profiles and
     * profiles with custom DNS mode get the default policy; other profiles
     * inherit application DNS.
     */
    fun profileDefaultDns(profile: Profile, applicationDns: DnsPolicy): DnsPolicy = when {
        // Tunnel type is checked first, so a TrustTunnel profile gets the default policy whatever
        // its DNS mode.
        profile.tunnelType == TunnelType.TRUSTTUNNEL -> DnsPolicy()
        profile.profileDnsMode != ProfileDnsMode.CUSTOM -> applicationDns
        else -> DnsPolicy()
    }
}
