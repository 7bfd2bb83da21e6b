/*
 * Builds the fixed permission flags for each account role and checks received capability sets
 * against them. capabilityMatrix is the one table of flags per role. hasValidMatrixAndWindow
 * rebuilds that table from a set's own role and timestamps, then demands exact equality and sane
 * time windows. maskHighRiskIfCached clears the last three flags once authority has dropped to
 * cached.
 */
package app.stop1984.core.access

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Timestamps default to DISTANT_PAST for callers that need only the flags, and version is always
 * 1. Flag arguments follow the constructor order, from room101 through
 * manageExternalSubscriptions.
 */
internal fun capabilityMatrix(
        role: AccountRole,
        issuedAt: Instant = Instant.DISTANT_PAST,
        verifiedUntil: Instant = Instant.DISTANT_PAST,
        cacheUntil: Instant = Instant.DISTANT_PAST
): ClientCapabilities =
        when (role) {
                // Standard accounts get every flag false.
                AccountRole.STANDARD ->
                        ClientCapabilities(
                                1,
                                role,
                                issuedAt,
                                verifiedUntil,
                                cacheUntil,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false,
                                false
                        )
                // Pro gets the four local and routing flags, but none of the managed-secret,
                // managed-connection or external-subscription flags.
                AccountRole.PRO ->
                        ClientCapabilities(
                                1,
                                role,
                                issuedAt,
                                verifiedUntil,
                                cacheUntil,
                                true,
                                true,
                                true,
                                true,
                                false,
                                false,
                                false
                        )
                // Admin gets all seven flags.
                AccountRole.ADMIN ->
                        ClientCapabilities(
                                1,
                                role,
                                issuedAt,
                                verifiedUntil,
                                cacheUntil,
                                true,
                                true,
                                true,
                                true,
                                true,
                                true,
                                true
                        )
        }

// Flags must match the role's matrix exactly; the verified window is at most 15 minutes
// and the cache window lies between it and 24 hours.
internal fun ClientCapabilities.hasValidMatrixAndWindow(): Boolean {
        // The expected set is rebuilt from this set's own role and timestamps, so only the version
        // and the seven flags can make the equality fail. A set that claims extra flags for its
        // role is rejected.
        if (version != 1 ||
                        this != capabilityMatrix(role, issuedAt, verifiedUntil, cacheUntil)
        ) return false
        val verifiedWindow = verifiedUntil - issuedAt
        val cacheWindow = cacheUntil - issuedAt
        // Example: issued 12:00, verified until 12:10 and cached until 18:00 passes. Verified
        // until 12:20 fails the 15-minute limit. Cached until 12:05 fails because it ends before
        // verification does.
        return verifiedWindow > Duration.ZERO &&
                verifiedWindow <= 15.minutes &&
                cacheWindow >= verifiedWindow &&
                cacheWindow <= 24.hours
}

// Cached authority never grants the high-risk managed capabilities.
internal fun ClientCapabilities.maskHighRiskIfCached(authority: CapabilityAuthority): ClientCapabilities {
        if (authority != CapabilityAuthority.CACHED) return this
        return copy(
                viewManagedSecrets = false,
                editManagedConnection = false,
                manageExternalSubscriptions = false
        )
}
