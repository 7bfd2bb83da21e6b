/*
 * Turns a capability payload, legacy account data and the current time into the capabilities the
 * client may act on. A missing payload falls back to recent legacy data as cached authority, and
 * an invalid one gives unknown. A known payload is validated, then graded by which time window now
 * falls in.
 */
package app.stop1984.core.access

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

object ClientCapabilityPolicy {
    fun evaluate(
        payload: ClientCapabilitiesPayload,
        legacy: LegacyAccountEntitlement,
        now: Instant
    ): EffectiveClientCapabilities {
        when (payload) {
            ClientCapabilitiesPayload.Missing -> {
                // Legacy data counts only within 24 hours of its observation, and never for a time
                // before it.
                if (now < legacy.observedAt || now >= legacy.observedAt + 24.hours) {
                    return EffectiveClientCapabilities.unknown()
                }
                val role = when {
                    legacy.isAdmin -> AccountRole.ADMIN
                    // Both string checks ignore case. A pro plan still counts after its expiry
                    // when autoRenew is set.
                    legacy.subscriptionStatus.equals("active", true) &&
                        legacy.planCode.equals("pro", true) &&
                        (legacy.autoRenew || legacy.expiresAt == null || now < legacy.expiresAt) -> AccountRole.PRO
                    else -> AccountRole.STANDARD
                }
                // A role derived here always carries cached authority, so the high-risk flags are
                // cleared and secrets can never be revealed on this path.
                val cached = capabilityMatrix(role).maskHighRiskIfCached(CapabilityAuthority.CACHED)
                return EffectiveClientCapabilities(
                    authority = CapabilityAuthority.CACHED,
                    role = role,
                    capabilities = cached,
                    revealAuthorityFresh = false
                )
            }
            ClientCapabilitiesPayload.Invalid -> return EffectiveClientCapabilities.unknown()
            is ClientCapabilitiesPayload.Known -> {
                val capabilities = payload.capabilities
                if (!capabilities.hasValidMatrixAndWindow()) return EffectiveClientCapabilities.unknown()
                // Example with issued 12:00, verified 12:10 and cache 18:00: now 12:03 or 12:07
                // gives VERIFIED, 13:00 gives CACHED, and 18:00 or any time before 12:00 gives
                // UNKNOWN.
                val authority = when {
                    now < capabilities.issuedAt -> CapabilityAuthority.UNKNOWN
                    now < capabilities.verifiedUntil -> CapabilityAuthority.VERIFIED
                    now < capabilities.cacheUntil -> CapabilityAuthority.CACHED
                    else -> CapabilityAuthority.UNKNOWN
                }
                if (authority == CapabilityAuthority.UNKNOWN) return EffectiveClientCapabilities.unknown()
                // Reveal freshness needs verified authority within five minutes of issue. In the
                // example above, 12:03 qualifies and 12:07 does not.
                return EffectiveClientCapabilities(
                    authority = authority,
                    role = capabilities.role,
                    capabilities = capabilities.maskHighRiskIfCached(authority),
                    revealAuthorityFresh = authority == CapabilityAuthority.VERIFIED &&
                        now < capabilities.issuedAt + 5.minutes
                )
            }
        }
    }
}
