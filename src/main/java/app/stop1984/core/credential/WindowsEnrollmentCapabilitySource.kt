/*
 * Binds an enrollment capability to a pending credential key, but only after rollout admission for
 * enrollment is granted for the device. Every outcome other than admission is copied onto the
 * matching capability result and returned early. An admitted verification must also carry an
 * enrollment handoff, whose id is then passed with the pending key handle to the key broker. Each
 * broker outcome becomes Bound, Retryable or Failed, all under one fixed stage label.
 */
package app.stop1984.core.credential


/**
 * Once rollout admission for enrollment is granted, refreshes the enrollment
 * capability of a pending credential key through the key broker.
 */
class WindowsEnrollmentCapabilitySource(
    private val rolloutAdmission: RolloutAdmissionCoordinator,
    private val keyBroker: CredentialKeyBroker,
) : CredentialEnrollmentCapabilitySource {
    override suspend fun bindFresh(
        deviceId: String,
        pendingKeyHandle: String,
    ): CredentialEnrollmentCapabilityResult {
        // Admission always runs first, so the broker is never called for a device that is not yet
        // admitted.
        val admission = rolloutAdmission.advance(
            RolloutAdmissionKind.ENROLLMENT,
            deviceId,
        )
        // This when is an expression, so it must cover every admission outcome; only Admitted
        // gives a value, and every other branch returns.
        val verification = when (admission) {
            is RolloutAdmissionAdvanceResult.Admitted -> admission.verification
            is RolloutAdmissionAdvanceResult.NotAdmitted -> {
                // The poll delay comes from the verification held by the not-admitted result.
                return CredentialEnrollmentCapabilityResult.NotAdmitted(
                    admission.verification.nextPollAfterSeconds,
                )
            }
            is RolloutAdmissionAdvanceResult.RetryAt ->
                return CredentialEnrollmentCapabilityResult.RetryAt(
                    admission.instant,
                    admission.code,
                )
            is RolloutAdmissionAdvanceResult.Retryable ->
                return CredentialEnrollmentCapabilityResult.Retryable(
                    admission.stage,
                    admission.code,
                )
            is RolloutAdmissionAdvanceResult.Failed ->
                return CredentialEnrollmentCapabilityResult.Failed(
                    admission.stage,
                    admission.code,
                )
        }
        // If the verification has no handoff, the admitted state is still a final Failed under the
        // rollout_enrollment stage.
        val handoff = verification.enrollmentHandoff
            ?: return CredentialEnrollmentCapabilityResult.Failed(
                stage = "rollout_enrollment",
                code = "HANDOFF_UNAVAILABLE",
            )
        return when (
            val result = keyBroker.refreshEnrollmentCapability(
                deviceId,
                pendingKeyHandle,
                handoff.handoffId,
            )
        ) {
            is CredentialBrokerResult.Success -> {
                // The pending credential key is bound to the result unchanged.
                CredentialEnrollmentCapabilityResult.Bound(result.value)
            }

            is CredentialBrokerResult.Rejected -> if (result.retryable) {
                CredentialEnrollmentCapabilityResult.Retryable(
                    stage = "credential_key_refresh_enrollment_capability",
                    code = result.code,
                )
            } else {
                CredentialEnrollmentCapabilityResult.Failed(
                    stage = "credential_key_refresh_enrollment_capability",
                    code = result.code,
                )
            }

            // When the local broker cannot be reached, the result is Retryable with a fixed code.
            CredentialBrokerResult.Unavailable -> {
                CredentialEnrollmentCapabilityResult.Retryable(
                    stage = "credential_key_refresh_enrollment_capability",
                    code = "LOCAL_AUTHORITY_UNAVAILABLE",
                )
            }

            // A response that cannot be read gives a final Failed, not a retry.
            CredentialBrokerResult.InvalidResponse -> {
                CredentialEnrollmentCapabilityResult.Failed(
                    stage = "credential_key_refresh_enrollment_capability",
                    code = "INVALID_RESPONSE",
                )
            }
        }
    }
}
