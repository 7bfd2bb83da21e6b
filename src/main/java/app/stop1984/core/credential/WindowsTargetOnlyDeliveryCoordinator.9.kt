/*
 * Holds the helpers a Windows target-only connector uses to turn rollout-admission and
 * credential-broker outcomes into delivery results, and to check that managed target authority has
 * not shifted between steps. Admission waits become WaitingForAdmission results with a computed
 * next poll time. Broker rejections become Retryable or Failed according to their retryable flag.
 * PreparedConnectEvidence snapshots the binding, authority and bundle fields plus a chosen
 * profile, so a later status read can be checked against it with matches.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

class WindowsTargetOnlyDeliveryCoordinator : WindowsTargetOnlyConnector {
    /**
     * Throws IllegalArgumentException unless all seven fields match, including authorityState,
     * bundleRevision and journalSequence, so this is stricter than
     * PreparedConnectEvidence.matches; a revision bump alone makes it fail.
     */
    private fun requireSameAuthority(
        expected: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        actual: IpcV3ResponseData.ManagedTargetAuthorityStatus
    ) {
        require(
            actual.authorityState == expected.authorityState &&
                actual.authorityDigest == expected.authorityDigest &&
                actual.bundleId == expected.bundleId &&
                actual.bundleRevision == expected.bundleRevision &&
                actual.bundleDigest == expected.bundleDigest &&
                actual.bundlePayloadDigest == expected.bundlePayloadDigest &&
                actual.journalSequence == expected.journalSequence
        )
    }

    /**
     * Example: with now at 10:00:00 and nextPollAfterSeconds of 30, nextPollAfter is 10:00:30,
     * with no upper bound.
     */
    private fun waiting(
        notAdmitted: RolloutAdmissionAdvanceResult.NotAdmitted,
        now: Instant
    ) = WindowsTargetOnlyDeliveryResult.WaitingForAdmission(
        kind = notAdmitted.verification.kind,
        nextPollAfter = now + notAdmitted.verification.nextPollAfterSeconds.seconds
    )

    /**
     * Like waiting, but the poll time never passes expiresAt: with now at 10:00:00, 30 seconds and
     * expiresAt at 10:00:20, nextPollAfter is 10:00:20.
     */
    private fun waitingWithin(
        notAdmitted: RolloutAdmissionAdvanceResult.NotAdmitted,
        now: Instant,
        expiresAt: Instant
    ) = WindowsTargetOnlyDeliveryResult.WaitingForAdmission(
        kind = notAdmitted.verification.kind,
        nextPollAfter = minOf(
            now + notAdmitted.verification.nextPollAfterSeconds.seconds,
            expiresAt
        )
    )

    /**
     * The stage is passed through unchanged so the result tells which step was rejected, and the
     * broker code is kept in both branches.
     */
    private fun deliveryFailure(
        rejected: CredentialBrokerResult.Rejected,
        stage: String
    ): WindowsTargetOnlyDeliveryResult =
        if (rejected.retryable) {
            WindowsTargetOnlyDeliveryResult.Retryable(stage, rejected.code)
        } else {
            WindowsTargetOnlyDeliveryResult.Failed(stage, rejected.code)
        }

    private fun binding(key: IpcV3ResponseData.ActiveCredentialKey): ManagedProfilesBinding =
        ManagedProfilesBinding(
            deviceId = key.deviceId,
            accountDeviceBindingId = key.accountDeviceBindingId,
            installationLineageId = key.installationLineageId,
            installationId = key.installationId,
            keyId = key.keyId
        )

    /**
     * Dormant carries neither a binding nor a code, while Retryable and Failed carry only the
     * failure code.
     */
    private sealed interface ActiveBindingResult {
        data class Active(val binding: ManagedProfilesBinding) : ActiveBindingResult
        data object Dormant : ActiveBindingResult
        data class Retryable(val code: String) : ActiveBindingResult
        data class Failed(val code: String) : ActiveBindingResult
    }

    private data class PreparedConnectEvidence(
        val binding: ManagedProfilesBinding,
        val authorityDigest: String,
        val bundleId: String,
        val bundleDigest: String,
        val bundlePayloadDigest: String,
        val profileId: String
    ) {
        /**
         * authorityState, bundleRevision and journalSequence are not compared, so a status that
         * changed only in those still matches, and the profile only has to appear somewhere in
         * status.profiles.
         */
        fun matches(currentBinding: ManagedProfilesBinding, status: IpcV3ResponseData.ManagedTargetAuthorityStatus) =
            binding == currentBinding &&
                authorityDigest == status.authorityDigest &&
                bundleId == status.bundleId &&
                bundleDigest == status.bundleDigest &&
                bundlePayloadDigest == status.bundlePayloadDigest &&
                status.profiles.any { it.profileId == profileId }

        companion object {
            fun from(
                binding: ManagedProfilesBinding,
                status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
                profileId: String
            ): PreparedConnectEvidence {
                val authorityDigest = status.authorityDigest
                // The three bundle fields must be non-null, or requireNotNull throws
                // IllegalArgumentException, so evidence can be built only once a bundle is
                // present.
                val bundleId = requireNotNull(status.bundleId)
                val bundleDigest = requireNotNull(status.bundleDigest)
                val bundlePayloadDigest = requireNotNull(status.bundlePayloadDigest)
                return PreparedConnectEvidence(
                    binding = binding,
                    authorityDigest = authorityDigest,
                    bundleId = bundleId,
                    bundleDigest = bundleDigest,
                    bundlePayloadDigest = bundlePayloadDigest,
                    profileId = profileId
                )
            }
        }
    }

    private companion object {
        val LEGACY_AUTHORITY_STATES = emptySet<String>()
    }
}
