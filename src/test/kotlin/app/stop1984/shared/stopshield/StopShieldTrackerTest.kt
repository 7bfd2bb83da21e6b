/*
 * Checks how the StopShield tracker turns verification evidence into a status, with a fixed clock
 * of 1,000,000 ms and a source that returns set evidence. The first test shows its cache: an
 * unforced refresh inside the recheck window reuses the last status, and a non-managed subject
 * never reaches the source. StopShield.state then maps origin plus verification to a displayed
 * state and tone.
 */
package app.stop1984.shared.stopshield

import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StopShieldTrackerTest {
    private val profile = Profile(tunnelType = TunnelType.NAIVE, name = "Naive")
    private val managed = StopShieldSubject(profile, ProfileOrigin.STOP1984_MANAGED, "naive-1")
    private val details = StopShieldDetails(3, "signer", 1_030, 0, true)

    /**
     * Builds fully passing enrolled evidence; each case overrides one part to see which result it
     * maps to.
     */
    private fun enrolled(
        deviceKey: StopShieldDeviceKeyObservation = StopShieldDeviceKeyObservation.PRESENT,
        delivery: StopShieldDeliveryEvidence = StopShieldDeliveryEvidence.Enforced("anchor"),
        trust: StopShieldTrustEvidence = StopShieldTrustEvidence.Valid,
    ) = StopShieldEvidence.Enrolled(deviceKey, delivery, trust, details)

    /**
     * A fresh tracker per call, so each evidence value is judged without a cached status.
     */
    private fun verify(evidence: StopShieldEvidence): StopShieldStatus = runBlocking {
        StopShieldTracker(source = object : StopShieldVerificationSource {
            override suspend fun evidence(subject: StopShieldSubject) = evidence
        }, nowMillis = { 1_000_000L }).refresh(managed, force = false)
    }

    @Test
    fun `tracker verifies a managed profile and rechecks by the keyset's validity`() = runBlocking {
        var calls = 0
        val tracker = StopShieldTracker(source = object : StopShieldVerificationSource {
            override suspend fun evidence(subject: StopShieldSubject): StopShieldEvidence { calls++; return enrolled() }
        }, nowMillis = { 1_000_000L })
        assertEquals(StopShieldVerification.Unknown, tracker.select(managed).verification)
        val status = tracker.refresh(managed, force = false)
        assertEquals(StopShieldVerification.Verified, status.verification)
        assertEquals(StopShieldState.Active, StopShield.state(ProfileOrigin.STOP1984_MANAGED, status.verification))
        // The 30_000 ms equals 1_030 × 1_000 from the details less the fixed clock of 1_000_000
        // ms.
        assertEquals(30_000L, tracker.millisUntilNextCheck())
        tracker.refresh(managed, force = false)
        // The unforced refresh inside that window reuses the cached status and does not ask the
        // source again.
        assertEquals(1, calls)

        // A non-managed profile is never checked.
        tracker.refresh(StopShieldSubject(profile, ProfileOrigin.TEMPORARY), force = true)
        assertEquals(1, calls)
    }

    @Test
    fun `evidence maps to failures, waiting states and red texts`() {
        assertEquals(StopShieldVerification.Failed(StopShieldFailure.SIGNATURE_INVALID),
            verify(enrolled(trust = StopShieldTrustEvidence.Failed(StopShieldFailure.SIGNATURE_INVALID))).verification)
        // A DEVICE_KEY_MISSING trust failure while the key is still observed as PRESENT gives
        // Unknown; only a CONFIRMED_MISSING observation below makes it a failure.
        assertEquals(StopShieldVerification.Unknown,
            verify(enrolled(trust = StopShieldTrustEvidence.Failed(StopShieldFailure.DEVICE_KEY_MISSING))).verification)
        assertEquals(StopShieldVerification.Failed(StopShieldFailure.DEVICE_KEY_MISSING),
            verify(enrolled(deviceKey = StopShieldDeviceKeyObservation.CONFIRMED_MISSING)).verification)
        // Enforced delivery without an anchor counts as a stale profile, while Legacy delivery
        // counts as not enrolled.
        assertEquals(StopShieldVerification.Failed(StopShieldFailure.PROFILE_STALE),
            verify(enrolled(delivery = StopShieldDeliveryEvidence.Enforced(null))).verification)
        assertEquals(StopShieldVerification.NotEnrolled,
            verify(enrolled(delivery = StopShieldDeliveryEvidence.Legacy)).verification)
        assertEquals("https://t.me/owner", verify(StopShieldEvidence.AwaitingOwner("https://t.me/owner")).ownerApprovalUrl)

        val broken = StopShield.state(ProfileOrigin.STOP1984_MANAGED, StopShieldVerification.Failed(StopShieldFailure.KEYSET_EXPIRED))!!
        assertEquals(StopShieldTone.RED, broken.tone)
        assertTrue("срок ключей Stop1984 истёк" in broken.explanation())
        // A user-local profile is Foreign even when its verification is Verified.
        assertEquals(StopShieldState.Foreign, StopShield.state(ProfileOrigin.USER_LOCAL, StopShieldVerification.Verified))
    }
}
