/*
 * Combines a profile's split-tunneling and DNS settings with a local policy into an
 * EffectiveRoutingPolicy and a set of issues. Both public entry points feed resolvePrepared.
 * resolve passes the local policy as given, with a default DnsPolicy. resolveProfileAware first
 * asks ProfileRoutingPolicyResolver for the profile's default DNS and for a local policy merged
 * with any per-profile override. resolvePrepared applies the profile split lock or else the
 * managed split lock, then the managed DNS lock, and only then validates the result.
 */
package app.stop1984.core.routing

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.SplitTunnelingMode

object RoutingPolicyResolver {
    fun resolve(
        profile: Profile,
        localPolicy: RoutingPolicy,
        isManagedProfile: Boolean,
    ): EffectiveRoutingPolicy {
        // This default only takes effect when a managed profile forbids DNS overrides; otherwise
        // the local policy's own dns is kept.
        return resolvePrepared(
            profile = profile,
            resolvedLocalPolicy = localPolicy,
            isManagedProfile = isManagedProfile,
            profileDefaultDns = DnsPolicy(),
        )
    }

    fun resolveProfileAware(
        profile: Profile,
        applicationPolicy: RoutingPolicy,
        isManagedProfile: Boolean,
        profileOverride: ProfileRoutingOverride?,
    ): EffectiveRoutingPolicy {
        val profileDefaultDns = ProfileRoutingPolicyResolver.profileDefaultDns(
            profile,
            applicationPolicy.dns,
        )
        val resolvedLocalPolicy = ProfileRoutingPolicyResolver.resolveLocalPolicy(
            applicationPolicy = applicationPolicy,
            profileOverride = profileOverride,
        )
        return resolvePrepared(
            profile = profile,
            resolvedLocalPolicy = resolvedLocalPolicy,
            isManagedProfile = isManagedProfile,
            profileDefaultDns = profileDefaultDns,
        )
    }

    private fun resolvePrepared(
        profile: Profile,
        resolvedLocalPolicy: RoutingPolicy,
        isManagedProfile: Boolean,
        profileDefaultDns: DnsPolicy,
    ): EffectiveRoutingPolicy {
        // Parsing keeps one entry per input, so unparseable apps appear as nulls. The set below
        // drops them and any duplicates, and the check after it records whether any were present.
        val parsedProfileApplications = profile.splitTunnelingApps.map(ApplicationRule::parse)
        val profileApplications = parsedProfileApplications.filterNotNull().toSet()
        val invalidProfileApplications = parsedProfileApplications.any { it == null }
        val profileLocksSplit = profile.splitTunnelingOverrideEnabled
        // A managed profile locks split tunneling unless it allows overrides; a profile-level lock
        // takes precedence over this in the when below.
        val managedLocksSplit = isManagedProfile && !profile.managedSplitTunnelingOverrideAllowed
        val profileRules = SplitRuleSet(applications = profileApplications)

        val splitLockedPolicy = when {
            // The profile's settings replace the local split fields. Its rules go only into the
            // set matching its mode, the other set is emptied, and local-network bypass is forced
            // off.
            profileLocksSplit -> {
                resolvedLocalPolicy.copy(
                    splitEnabled = profile.splitTunnelingEnabled,
                    splitMode = profile.splitTunnelingMode,
                    onlyRules = if (profile.splitTunnelingMode == SplitTunnelingMode.ALLOW) {
                        profileRules
                    } else {
                        SplitRuleSet()
                    },
                    exceptRules = if (profile.splitTunnelingMode == SplitTunnelingMode.DISALLOW) {
                        profileRules
                    } else {
                        SplitRuleSet()
                    },
                    bypassLocalNetwork = false,
                )
            }

            // A managed lock switches split tunneling off; the local rule sets are kept as they
            // were.
            managedLocksSplit -> {
                resolvedLocalPolicy.copy(
                    splitEnabled = false,
                    bypassLocalNetwork = false,
                )
            }

            else -> resolvedLocalPolicy
        }

        // DNS locking is independent of split locking, so a managed profile can lock either, both
        // or neither.
        val dnsLockedByManagedPolicy = isManagedProfile && !profile.managedDnsOverrideAllowed
        val effectivePolicy = if (dnsLockedByManagedPolicy) {
            splitLockedPolicy.copy(dns = profileDefaultDns)
        } else {
            splitLockedPolicy
        }
        val issues = buildSet {
            // Bad entries are reported only when the profile's split settings are applied;
            // otherwise the profile's list does not reach the policy.
            if (invalidProfileApplications && profileLocksSplit) add(RoutingPolicyIssue.INVALID_PROFILE_APPLICATION)
            if (effectivePolicy.splitEnabled &&
                effectivePolicy.activeRules.applications.size > MAX_APPLICATION_RULES
            ) {
                add(RoutingPolicyIssue.TOO_MANY_APPLICATIONS)
            }
            // A split with no applications and no domains counts as empty, except in DISALLOW mode
            // with bypassLocalNetwork on. For example, ALLOW with no rules is always flagged,
            // while DISALLOW with bypass on is not.
            if (effectivePolicy.splitEnabled &&
                effectivePolicy.activeRules.applications.isEmpty() &&
                effectivePolicy.activeRules.domains.isEmpty() &&
                (effectivePolicy.splitMode == SplitTunnelingMode.ALLOW || !effectivePolicy.bypassLocalNetwork)
            ) {
                add(RoutingPolicyIssue.EMPTY_SPLIT_SELECTION)
            }
            // Each DNS source needs a matching setup: profile DNS must use the VPN route, system
            // DNS must go direct, and custom DNS needs at least one upstream.
            when (effectivePolicy.dns.source) {
                DnsSource.PROFILE -> {
                    if (effectivePolicy.dns.route != DnsRoute.VPN) {
                        add(RoutingPolicyIssue.PROFILE_DNS_MUST_USE_VPN)
                    }
                }
                DnsSource.SYSTEM -> {
                    if (effectivePolicy.dns.route != DnsRoute.DIRECT) {
                        add(RoutingPolicyIssue.SYSTEM_DNS_MUST_BE_DIRECT)
                    }
                }
                DnsSource.CUSTOM -> {
                    if (effectivePolicy.dns.customUpstreams.isEmpty()) {
                        add(RoutingPolicyIssue.CUSTOM_DNS_REQUIRES_UPSTREAM)
                    }
                }
            }
        }

        // splitSource follows the same precedence as the lock above, so PROFILE is reported when
        // both locks apply.
        val splitLocked = profileLocksSplit || managedLocksSplit
        return EffectiveRoutingPolicy(
            policy = effectivePolicy,
            splitSource = when {
                profileLocksSplit -> PolicySource.PROFILE
                managedLocksSplit -> PolicySource.MANAGED_LOCK
                else -> PolicySource.LOCAL
            },
            dnsSource = if (dnsLockedByManagedPolicy) PolicySource.MANAGED_LOCK else PolicySource.LOCAL,
            splitOverrideLocked = splitLocked,
            dnsOverrideLocked = dnsLockedByManagedPolicy,
            issues = issues,
        )
    }
}
