/*
 * Turns the latest enrollment snapshot, plus the status reported by a credential key broker and a
 * Managed Target authority broker, into StopShield evidence. update stores the snapshot and works
 * out, ahead of time, the evidence that the snapshot alone supports. evidence can run under an
 * orchestration mutex. It first checks the observation gate and the account, then reads the active
 * device key and builds a profiles binding from it. It then asks the target broker for authority
 * status with that binding. Authority state strings and rejection codes are mapped onto StopShield
 * outcomes, and anything unrecognised becomes Unavailable.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.CredentialBrokerResult
import app.stop1984.core.credential.CredentialKeyBroker
import app.stop1984.core.credential.ManagedProfilesBinding
import app.stop1984.core.credential.ManagedTargetAuthorityBroker
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.shared.stopshield.StopShieldDeliveryEvidence
import app.stop1984.shared.stopshield.StopShieldDetails
import app.stop1984.shared.stopshield.StopShieldDeviceKeyObservation
import app.stop1984.shared.stopshield.StopShieldEvidence
import app.stop1984.shared.stopshield.StopShieldFailure
import app.stop1984.shared.stopshield.StopShieldSubject
import app.stop1984.shared.stopshield.StopShieldTrustEvidence
import app.stop1984.shared.stopshield.StopShieldVerificationSource
import kotlin.time.Instant

/**
 * Projects the daemon-owned credential key and Managed Target authority status into StopShield evidence.
 * Without brokers, only the evidence derived from the enrollment snapshot is reported.
 */
internal class DesktopPhase9StopShieldVerificationSource(
    private val keyBroker: CredentialKeyBroker? = null,
    private val targetBroker: ManagedTargetAuthorityBroker? = null,
    private val deviceId: () -> String = { "" },
    private val accountId: (() -> Long?)? = null,
    private val orchestrationMutex: WindowsTargetOnlyOrchestrationMutex? = null,
    private val observationAllowed: () -> Boolean = { true },
) : StopShieldVerificationSource {
    // Most recent snapshot passed to update; every evidence call reads it, for both the account
    // check and the enrollment state.
    @Volatile
    private var enrollment: DesktopPhase9EnrollmentSnapshot = DesktopPhase9EnrollmentSnapshot()

    // Evidence derived from the snapshot alone; it is returned as is whenever either broker was
    // not supplied.
    @Volatile
    private var enrollmentOnlyEvidence: StopShieldEvidence = StopShieldEvidence.NotEnrolled

    // Returns false, and stores nothing, when both the snapshot and its derived evidence equal the
    // stored values, so repeating the same snapshot reports no change. Active maps to NotEnrolled
    // here because without brokers nothing can confirm enrollment.
    fun update(snapshot: DesktopPhase9EnrollmentSnapshot): Boolean {
        val nextEnrollmentOnly = when (val state = snapshot.state) {
            is DesktopPhase9EnrollmentState.AwaitingOwner ->
                StopShieldEvidence.AwaitingOwner(state.telegramUrl)
            is DesktopPhase9EnrollmentState.Active,
            is DesktopPhase9EnrollmentState.NotAdmitted,
            DesktopPhase9EnrollmentState.Dormant,
            -> StopShieldEvidence.NotEnrolled
            is DesktopPhase9EnrollmentState.Retryable,
            is DesktopPhase9EnrollmentState.Failed,
            -> StopShieldEvidence.Unavailable
        }
        if (snapshot == enrollment && nextEnrollmentOnly == enrollmentOnlyEvidence) return false
        enrollment = snapshot
        enrollmentOnlyEvidence = nextEnrollmentOnly
        return true
    }

    // With a mutex, the lookup runs inside its withLock block; without one, it runs directly.
    override suspend fun evidence(subject: StopShieldSubject): StopShieldEvidence =
        orchestrationMutex?.withLock { evidenceLocked(subject) } ?: evidenceLocked(subject)

    private suspend fun evidenceLocked(subject: StopShieldSubject): StopShieldEvidence {
        // The gate is checked before any broker call, so a refused observation never reaches the
        // daemon.
        if (!observationAllowed()) return StopShieldEvidence.Unavailable
        // Checked only when an account provider exists: a snapshot taken for account 7 while the
        // provider now returns 8 yields Unavailable rather than stale evidence.
        if (accountId != null && enrollment.accountId != accountId()) return StopShieldEvidence.Unavailable
        // Either broker missing falls back to the snapshot-only evidence computed in update.
        val currentKeyBroker = keyBroker ?: return enrollmentOnlyEvidence
        val currentTargetBroker = targetBroker ?: return enrollmentOnlyEvidence
        // Non-Active states mirror the mapping in update and return at once; only Active goes on
        // to query the brokers.
        when (val state = enrollment.state) {
            is DesktopPhase9EnrollmentState.AwaitingOwner ->
                return StopShieldEvidence.AwaitingOwner(state.telegramUrl)
            DesktopPhase9EnrollmentState.Dormant,
            is DesktopPhase9EnrollmentState.NotAdmitted,
            -> return StopShieldEvidence.NotEnrolled
            is DesktopPhase9EnrollmentState.Retryable,
            is DesktopPhase9EnrollmentState.Failed,
            -> return StopShieldEvidence.Unavailable
            is DesktopPhase9EnrollmentState.Active -> Unit
        }

        // A Rejected result is mapped through its code, so a missing key can still be reported as
        // enrolled with a confirmed-missing device key; any other non-success result is
        // Unavailable.
        val keyStatus = currentKeyBroker.status()
        if (keyStatus !is CredentialBrokerResult.Success) {
            return (keyStatus as? CredentialBrokerResult.Rejected)?.toStopShieldFailure()
                ?: StopShieldEvidence.Unavailable
        }
        val currentDeviceId = deviceId()
        // Only the active key counts: ActiveAndPending uses its active key and ignores the pending
        // one, and PendingOnly is treated like Absent.
        val activeKey = when (val inventory = keyStatus.value) {
            is IpcV3ResponseData.CredentialKeyInventory.ActiveOnly -> inventory.activeKey
            is IpcV3ResponseData.CredentialKeyInventory.ActiveAndPending -> inventory.activeKey
            is IpcV3ResponseData.CredentialKeyInventory.Absent,
            is IpcV3ResponseData.CredentialKeyInventory.PendingOnly,
            -> null
        }
        // The binding is built only from a key that belongs to the current device and whose state
        // is exactly "active". For example, a key for device "A" while deviceId returns "B" gives
        // Unavailable.
        val binding = if (activeKey != null && activeKey.deviceId == currentDeviceId && activeKey.state == "active") {
            ManagedProfilesBinding(
                deviceId = activeKey.deviceId,
                accountDeviceBindingId = activeKey.accountDeviceBindingId,
                installationLineageId = activeKey.installationLineageId,
                installationId = activeKey.installationId,
                keyId = activeKey.keyId,
            )
        } else {
            null
        } ?: return StopShieldEvidence.Unavailable

        // The binding carries the key identity the target broker needs to look up the authority
        // for this device and installation.
        val status = currentTargetBroker.status(binding)
        return when (status) {
            is CredentialBrokerResult.Success -> {
                val material = status.value
                // Authority state is matched as exact strings, and any state not listed falls to
                // Unavailable. Prepared and enforced carry the bundle digest. Rolled_back and
                // recovered report legacy delivery, and only recovered marks trust as failed with
                // PROFILE_STALE.
                when (material.authorityState) {
                    "absent" -> StopShieldEvidence.NotEnrolled
                    "prepared" -> StopShieldEvidence.Enrolled(
                        deviceKey = StopShieldDeviceKeyObservation.PRESENT,
                        delivery = StopShieldDeliveryEvidence.Prepared(material.bundleDigest),
                        trust = StopShieldTrustEvidence.Valid,
                    )
                    "enforced" -> StopShieldEvidence.Enrolled(
                        deviceKey = StopShieldDeviceKeyObservation.PRESENT,
                        delivery = StopShieldDeliveryEvidence.Enforced(material.bundleDigest),
                        trust = StopShieldTrustEvidence.Valid,
                        // Details are reported only when every field is present.
                        details = run {
                            // If any of the four fields is null, details is null but the enforced
                            // evidence is still reported; cacheUntil becomes whole epoch seconds
                            // and lastVerifiedAt epoch milliseconds.
                            val keysetVersion = material.profileKeysetVersion ?: return@run null
                            val signerKeyId = material.profileSigningKeyId ?: return@run null
                            val cacheUntil = material.clientCapabilitiesCacheUntil ?: return@run null
                            val lastVerifiedAt = material.lastVerifiedAt ?: return@run null
                            StopShieldDetails(
                                keysetVersion = keysetVersion,
                                signerId = signerKeyId,
                                validUntilEpochSeconds = Instant.parse(cacheUntil).epochSeconds,
                                lastVerifiedAtEpochMillis = Instant.parse(lastVerifiedAt).toEpochMilliseconds(),
                                deviceKeyPresent = true,
                            )
                        },
                    )
                    "rolled_back" -> StopShieldEvidence.Enrolled(
                        deviceKey = StopShieldDeviceKeyObservation.PRESENT,
                        delivery = StopShieldDeliveryEvidence.Legacy,
                        trust = StopShieldTrustEvidence.Valid,
                    )
                    "recovered" -> StopShieldEvidence.Enrolled(
                        deviceKey = StopShieldDeviceKeyObservation.PRESENT,
                        delivery = StopShieldDeliveryEvidence.Legacy,
                        trust = StopShieldTrustEvidence.Failed(StopShieldFailure.PROFILE_STALE),
                    )
                    else -> StopShieldEvidence.Unavailable
                }
            }
            is CredentialBrokerResult.Rejected -> status.toStopShieldFailure()
            // Broker unreachable or malformed replies say nothing about enrollment, so they map to
            // Unavailable.
            CredentialBrokerResult.Unavailable,
            CredentialBrokerResult.InvalidResponse,
            -> StopShieldEvidence.Unavailable
        }
    }

    // Maps daemon rejection codes to evidence. Missing-key codes report the device key as
    // confirmed missing, and an absent authority means not enrolled. Unknown codes give
    // Unavailable when the rejection is retryable, and otherwise a failure with reason OTHER.
    private fun CredentialBrokerResult.Rejected.toStopShieldFailure(): StopShieldEvidence =
        when (code) {
            "CREDENTIAL_KEY_NOT_FOUND",
            "CREDENTIAL_KEY_MISSING",
            -> StopShieldEvidence.Enrolled(
                deviceKey = StopShieldDeviceKeyObservation.CONFIRMED_MISSING,
                delivery = StopShieldDeliveryEvidence.Legacy,
                trust = StopShieldTrustEvidence.Failed(StopShieldFailure.DEVICE_KEY_MISSING),
            )
            "MANAGED_BUNDLE_SIGNATURE_INVALID",
            "PROFILE_SIGNATURE_INVALID",
            -> failed(StopShieldFailure.SIGNATURE_INVALID)
            "PROFILE_KEYSET_EXPIRED" -> failed(StopShieldFailure.KEYSET_EXPIRED)
            "MANAGED_TARGET_AUTHORITY_ABSENT" -> StopShieldEvidence.NotEnrolled
            "MANAGED_TARGET_AUTHORITY_MISMATCH",
            "MANAGED_TARGET_SOURCE_AUTHORITY_MISMATCH",
            "MANAGED_TARGET_MATERIAL_UNAVAILABLE",
            -> failed(StopShieldFailure.PROFILE_STALE)
            "PROFILE_SIGNER_REVOKED" -> failed(StopShieldFailure.SIGNER_REVOKED)
            else -> if (retryable) StopShieldEvidence.Unavailable else failed(StopShieldFailure.OTHER)
        }

    // Shared shape for trust failures: device key present, legacy delivery, and trust failed with
    // the given reason.
    private fun failed(reason: StopShieldFailure) = StopShieldEvidence.Enrolled(
        deviceKey = StopShieldDeviceKeyObservation.PRESENT,
        delivery = StopShieldDeliveryEvidence.Legacy,
        trust = StopShieldTrustEvidence.Failed(reason),
    )
}
