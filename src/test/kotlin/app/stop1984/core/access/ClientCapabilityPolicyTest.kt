/*
 * Checks how ClientCapabilityPolicy grades a capabilities payload, or a legacy entitlement when
 * there is no payload, at a given evaluation time. It also checks how ProfileAccessPolicy narrows
 * a profile's capabilities from the result. Each case builds a matrix issued at one fixed instant
 * with chosen verified and cache windows. It evaluates that matrix at an offset from the instant
 * and asserts the authority, role and permission flags that come back.
 */
package app.stop1984.core.access

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

class ClientCapabilityPolicyTest {
    private val issued = Instant.parse("2026-01-01T12:00:00Z")
    /**
     * The legacy entitlement used when a case is about the payload alone: not admin, status
     * "none", fetched at Instant.DISTANT_PAST and never auto-renewing.
     */
    private val noLegacy = LegacyAccountEntitlement(false, "none", "", Instant.DISTANT_PAST, null, false)

    /**
     * Builds a Known payload for the role with verified_until = issued + verified and cache_until
     * = issued + cache; by default that is 10 minutes and 6 hours.
     */
    private fun known(role: AccountRole, verified: Duration = 10.minutes, cache: Duration = 6.hours) =
        ClientCapabilitiesPayload.Known(capabilityMatrix(role, issued, issued + verified, issued + cache))

    /**
     * Evaluates the payload at issued + offset, so offset 3.minutes means three minutes after
     * issue.
     */
    private fun at(payload: ClientCapabilitiesPayload, offset: Duration, legacy: LegacyAccountEntitlement = noLegacy) =
        ClientCapabilityPolicy.evaluate(payload, legacy, issued + offset)

    @Test
    fun adminPayloadIsGradedByItsWindows() {
        // At 3 minutes, inside the 10-minute verified window, an admin may both reveal managed
        // secrets and open Room 101.
        val fresh = at(known(AccountRole.ADMIN), 3.minutes)
        assertEquals(CapabilityAuthority.VERIFIED, fresh.authority)
        assertTrue(fresh.canRevealManagedSecrets && fresh.canOpenRoom101)
        // At 7 minutes the authority is still VERIFIED but secret reveal is refused. Reveal
        // therefore needs a freshness limit that falls between 3 and 7 minutes after issue.
        val verifiedNotFresh = at(known(AccountRole.ADMIN), 7.minutes)
        assertEquals(CapabilityAuthority.VERIFIED, verifiedNotFresh.authority)
        assertFalse(verifiedNotFresh.canRevealManagedSecrets)
        // At 1 hour the authority has dropped to CACHED. Room 101 stays open, but the three
        // managed-secret and subscription capabilities are cleared even for an admin.
        val cached = at(known(AccountRole.ADMIN), 1.hours)
        assertEquals(CapabilityAuthority.CACHED, cached.authority)
        assertTrue(cached.canOpenRoom101)
        assertFalse(cached.capabilities.viewManagedSecrets || cached.capabilities.editManagedConnection ||
            cached.capabilities.manageExternalSubscriptions)
        // Exactly at cache_until (6 hours) the result is UNKNOWN, so the cache window excludes its
        // end. Before issue (-1 minute) the result is also UNKNOWN.
        assertEquals(CapabilityAuthority.UNKNOWN, at(known(AccountRole.ADMIN), 6.hours).authority)
        assertEquals(CapabilityAuthority.UNKNOWN, at(known(AccountRole.ADMIN), (-1).minutes).authority)
    }

    @Test
    fun badWindowsAndMatricesGiveUnknown() {
        // A 16-minute verified window, a cache window shorter than the verified window (5 minutes
        // against 10), and a 25-hour cache window are each rejected as a whole.
        assertEquals(CapabilityAuthority.UNKNOWN, at(known(AccountRole.PRO, verified = 16.minutes), 1.minutes).authority)
        assertEquals(CapabilityAuthority.UNKNOWN, at(known(AccountRole.PRO, cache = 5.minutes), 1.minutes).authority)
        assertEquals(CapabilityAuthority.UNKNOWN, at(known(AccountRole.PRO, cache = 25.hours), 1.minutes).authority)
        // A STANDARD matrix that claims room101 is inconsistent with its role. The whole payload
        // is discarded and Room 101 is denied, rather than only that flag being cleared.
        val standardClaimingRoom101 = ClientCapabilitiesPayload.Known(
            capabilityMatrix(AccountRole.STANDARD, issued, issued + 10.minutes, issued + 1.hours).copy(room101 = true)
        )
        val result = at(standardClaimingRoom101, 1.minutes)
        assertEquals(CapabilityAuthority.UNKNOWN, result.authority)
        assertFalse(result.canOpenRoom101)
        assertEquals(CapabilityAuthority.UNKNOWN, at(ClientCapabilitiesPayload.Invalid, 1.minutes).authority)
    }

    @Test
    fun missingPayloadFallsBackToRecentLegacyEntitlement() {
        // The legacy entitlement is fetched at issued, so the evaluation offset is also the
        // entitlement's age.
        fun legacy(status: String, plan: String, expires: Instant?, autoRenew: Boolean, admin: Boolean = false) =
            LegacyAccountEntitlement(admin, status, plan, issued, expires, autoRenew)
        // "ACTIVE"/"Pro" expiring at 30 hours gives a CACHED PRO at 1 hour, and lowercase
        // "active"/"pro" also reaches PRO on the next lines.
        val pro = at(ClientCapabilitiesPayload.Missing, 1.hours, legacy("ACTIVE", "Pro", issued + 30.hours, false))
        assertEquals(AccountRole.PRO, pro.role)
        assertEquals(CapabilityAuthority.CACHED, pro.authority)
        // An entitlement that expired at 1 hour, read at 2 hours, falls back to STANDARD without
        // auto-renew. The same entitlement stays PRO when auto-renew is set.
        assertEquals(AccountRole.STANDARD,
            at(ClientCapabilitiesPayload.Missing, 2.hours, legacy("active", "pro", issued + 1.hours, false)).role)
        assertEquals(AccountRole.PRO,
            at(ClientCapabilitiesPayload.Missing, 2.hours, legacy("active", "pro", issued + 1.hours, true)).role)
        // A legacy admin flag gives the ADMIN role, but legacy data alone never allows secret
        // reveal.
        val admin = at(ClientCapabilitiesPayload.Missing, 1.hours, legacy("none", "", null, false, admin = true))
        assertEquals(AccountRole.ADMIN, admin.role)
        assertFalse(admin.canRevealManagedSecrets)
        // At 24 hours old, the legacy entitlement is too stale to give any authority.
        assertEquals(CapabilityAuthority.UNKNOWN,
            at(ClientCapabilitiesPayload.Missing, 24.hours, legacy("active", "pro", null, true)).authority)
    }

    @Test
    fun profileAccessFollowsOriginAndAuthority() {
        val verifiedPro = at(known(AccountRole.PRO), 1.minutes)
        // For a verified PRO, a managed profile keeps only the first four of the eight
        // capabilities, while a local profile keeps all of them.
        val managed = ProfileAccessPolicy.evaluate(verifiedPro, ProfileOrigin.STOP1984_MANAGED, ProfileCapabilities.FULL)
        assertEquals(ProfileCapabilities(true, true, true, true, false, false, false, false), managed)
        assertEquals(ProfileCapabilities.FULL,
            ProfileAccessPolicy.evaluate(verifiedPro, ProfileOrigin.USER_LOCAL, ProfileCapabilities.FULL))
        val standard = at(known(AccountRole.STANDARD), 1.minutes)
        // A STANDARD account cannot even select a user-local profile.
        assertFalse(ProfileAccessPolicy.evaluate(standard, ProfileOrigin.USER_LOCAL, ProfileCapabilities.FULL).select)
        // An external subscription profile is limited to SELECT_ONLY, here even for a cached
        // admin.
        assertEquals(ProfileCapabilities.SELECT_ONLY,
            ProfileAccessPolicy.evaluate(at(known(AccountRole.ADMIN), 1.hours), ProfileOrigin.EXTERNAL_SUBSCRIPTION, ProfileCapabilities.FULL))
    }
}
