/*
 * Tracks the verification status of the selected subject and decides when to ask the source for
 * fresh evidence. Selecting a different subject resets the status and schedules an immediate
 * check. Refresh loads evidence only for managed subjects, turns it into a status, and schedules
 * the next check no later than the evidence's validity end. The subject, status and next-check
 * time are plain fields shared by every method, with no locking.
 */
package app.stop1984.shared.stopshield

import java.util.concurrent.CancellationException
import kotlin.time.Clock

class StopShieldTracker(
    private val source: StopShieldVerificationSource,
    private val recheckMillis: Long = 60_000L,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private var subject: StopShieldSubject? = null
    private var status: StopShieldStatus = StopShieldStatus(StopShieldVerification.NotEnrolled)
    private var nextCheckAtMillis = 0L

    fun select(next: StopShieldSubject?): StopShieldStatus {
        // An equal subject keeps the current status and schedule.
        if (next == subject) return status
        subject = next
        // Zero makes the next refresh check at once.
        nextCheckAtMillis = 0L
        status = StopShieldStatus(
            if (next?.isManaged == true) StopShieldVerification.Unknown else StopShieldVerification.NotEnrolled
        )
        return status
    }

    suspend fun refresh(next: StopShieldSubject?, force: Boolean): StopShieldStatus {
        select(next)
        val selected = subject ?: return status
        if (!selected.isManaged) return status
        // Without force, checks are skipped until the scheduled time passes.
        if (!force && nowMillis() < nextCheckAtMillis) return status

        // Any failure other than cancellation becomes Unknown; cancellation is rethrown so
        // coroutine cancellation still propagates.
        status = try {
            status(source.evidence(selected))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            StopShieldStatus(StopShieldVerification.Unknown)
        }.also {
            // The selection may have changed while the evidence was loading; keep the newer state then.
            if (subject != selected) return status
            val until = nowMillis() + recheckMillis
            // Example: with now at 1,000,000 ms and a recheck interval of 60,000, until is
            // 1,060,000. A validUntil of 1,030 s gives 1,030,000, which is earlier and so wins.
            // Without details, the next check stays at 1,060,000.
            nextCheckAtMillis = it.details?.validUntilEpochSeconds?.times(1_000L)?.coerceAtMost(until) ?: until
        }
        return status
    }

    // Never below 1,000 ms, even when a check is due or overdue.
    fun millisUntilNextCheck(): Long = (nextCheckAtMillis - nowMillis()).coerceAtLeast(1_000L)

    // Branch order matters: a trust failure other than a missing device key outranks the device
    // key observations, while a DEVICE_KEY_MISSING trust failure only becomes Failed once the
    // observation confirms the key is missing.
    private fun status(evidence: StopShieldEvidence): StopShieldStatus = when {
        evidence == StopShieldEvidence.NotEnrolled -> StopShieldStatus(StopShieldVerification.NotEnrolled)
        evidence == StopShieldEvidence.Unavailable -> StopShieldStatus(StopShieldVerification.Unknown)
        evidence is StopShieldEvidence.AwaitingOwner -> StopShieldStatus(
            StopShieldVerification.AwaitingOwner,
            null,
            evidence.telegramUrl,
        )
        evidence !is StopShieldEvidence.Enrolled -> StopShieldStatus(StopShieldVerification.Unknown)
        evidence.trust.let { it is StopShieldTrustEvidence.Failed && it.reason != StopShieldFailure.DEVICE_KEY_MISSING } ->
            StopShieldStatus(
                StopShieldVerification.Failed((evidence.trust as StopShieldTrustEvidence.Failed).reason)
            )
        evidence.deviceKey == StopShieldDeviceKeyObservation.UNAVAILABLE ->
            StopShieldStatus(StopShieldVerification.Unknown)
        evidence.deviceKey == StopShieldDeviceKeyObservation.CONFIRMED_MISSING ->
            StopShieldStatus(StopShieldVerification.Failed(StopShieldFailure.DEVICE_KEY_MISSING))
        // Trust failed with DEVICE_KEY_MISSING lands here when the key is not confirmed missing,
        // and stays Unknown.
        evidence.trust == StopShieldTrustEvidence.Unknown || evidence.trust is StopShieldTrustEvidence.Failed ->
            StopShieldStatus(StopShieldVerification.Unknown)
        evidence.trust !is StopShieldTrustEvidence.Failed &&
            evidence.trust != StopShieldTrustEvidence.Valid ->
            StopShieldStatus(StopShieldVerification.Unknown)
        // A prepared delivery gives NotEnrolled when a staged anchor exists, and Unknown
        // otherwise.
        evidence.delivery is StopShieldDeliveryEvidence.Prepared ->
            if (evidence.delivery.stagedFreshnessAnchor.isNullOrBlank()) StopShieldStatus(StopShieldVerification.Unknown)
            else StopShieldStatus(StopShieldVerification.NotEnrolled)
        // Without a floor anchor the profile counts as stale. With one, the result is Verified
        // only if details exist, and those details also bound the recheck time.
        evidence.delivery is StopShieldDeliveryEvidence.Enforced ->
            if (evidence.delivery.bundleFloorAnchor.isNullOrBlank()) StopShieldStatus(
                StopShieldVerification.Failed(StopShieldFailure.PROFILE_STALE)
            )
            else evidence.details?.let { StopShieldStatus(StopShieldVerification.Verified, it) }
                ?: StopShieldStatus(StopShieldVerification.Unknown)
        // Valid trust with legacy delivery reports NotEnrolled rather than Verified.
        evidence.trust == StopShieldTrustEvidence.Valid &&
            evidence.delivery == StopShieldDeliveryEvidence.Legacy ->
            StopShieldStatus(StopShieldVerification.NotEnrolled)
        else -> StopShieldStatus(StopShieldVerification.Unknown)
    }
}
