/*
 * Converts results from the credential broker, enrollment, rollout admission, managed profiles and
 * managed delivery into the outcome types of a Windows managed transition and of a credential
 * readiness check. The failure mappers all follow one rule. A retryable rejection or an
 * unreachable backend becomes Retryable, tagged with the caller's stage. Malformed responses and
 * non-retryable rejections become Failed. Success variants must be branched on by the caller
 * before mapping, because error() throws IllegalStateException for them. The same applies to
 * rollout Admitted and NotAdmitted.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

/**
 * Copies the five identity fields of the active key one-to-one into a binding, with no checks or
 * changes.
 */
internal fun IpcV3ResponseData.ActiveCredentialKey.binding(): ManagedProfilesBinding =
    ManagedProfilesBinding(
        deviceId = deviceId,
        accountDeviceBindingId = accountDeviceBindingId,
        installationLineageId = installationLineageId,
        installationId = installationId,
        keyId = keyId
    )

/**
 * The transition variants carry less than their sources. AwaitingOwner drops expiresAt, and
 * RetryAt keeps only the code without the instant.
 */
private fun CredentialEnrollmentResult.toTransitionResult(): WindowsManagedTransitionResult =
    when (this) {
        is CredentialEnrollmentResult.Active ->
            WindowsManagedTransitionResult.Enrolled(keyId)
        is CredentialEnrollmentResult.AwaitingOwner ->
            WindowsManagedTransitionResult.AwaitingOwner(telegramUrl, pollAfterSeconds)
        is CredentialEnrollmentResult.Terminal ->
            WindowsManagedTransitionResult.EnrollmentTerminal(state)
        is CredentialEnrollmentResult.RetryAt ->
            WindowsManagedTransitionResult.RetryAt(code)
        is CredentialEnrollmentResult.Retryable ->
            WindowsManagedTransitionResult.Retryable(stage, code)
        is CredentialEnrollmentResult.Failed ->
            WindowsManagedTransitionResult.Failed(stage, code)
    }

/**
 * Maps variant for variant like the transition mapper above, but keeps expiresAt and the retry
 * instant.
 */
internal fun CredentialEnrollmentResult.toReadinessResult(): WindowsCredentialReadinessResult =
    when (this) {
        is CredentialEnrollmentResult.Active -> WindowsCredentialReadinessResult.Active(keyId)
        is CredentialEnrollmentResult.AwaitingOwner ->
            WindowsCredentialReadinessResult.AwaitingOwner(telegramUrl, pollAfterSeconds, expiresAt)
        is CredentialEnrollmentResult.Terminal -> WindowsCredentialReadinessResult.Terminal(state)
        is CredentialEnrollmentResult.RetryAt -> WindowsCredentialReadinessResult.RetryAt(instant, code)
        is CredentialEnrollmentResult.Retryable -> WindowsCredentialReadinessResult.Retryable(stage, code)
        is CredentialEnrollmentResult.Failed -> WindowsCredentialReadinessResult.Failed(stage, code)
    }

/**
 * Only the three error variants are mapped. Calling this on Admitted or NotAdmitted throws, so
 * callers must branch on those first.
 */
private fun RolloutAdmissionAdvanceResult.toTransitionResult(): WindowsManagedTransitionResult =
    when (this) {
        is RolloutAdmissionAdvanceResult.RetryAt ->
            WindowsManagedTransitionResult.RetryAt(code)
        is RolloutAdmissionAdvanceResult.Retryable ->
            WindowsManagedTransitionResult.Retryable(stage, code)
        is RolloutAdmissionAdvanceResult.Failed ->
            WindowsManagedTransitionResult.Failed(stage, code)
        is RolloutAdmissionAdvanceResult.Admitted,
        is RolloutAdmissionAdvanceResult.NotAdmitted -> error("Rollout admission result was not handled")
    }

/**
 * The stage string passes through unchanged, so the result shows which step produced the code. For
 * example, Rejected with retryable true and code "X" at stage "enroll" becomes Retryable("enroll",
 * "X").
 */
private fun <T : Any> CredentialBrokerResult<T>.failure(stage: String): WindowsManagedTransitionResult =
    when (this) {
        is CredentialBrokerResult.Rejected ->
            if (retryable) WindowsManagedTransitionResult.Retryable(stage, code)
            else WindowsManagedTransitionResult.Failed(stage, code)
        // An unavailable local authority is treated as transient and gets a fixed code.
        CredentialBrokerResult.Unavailable ->
            WindowsManagedTransitionResult.Retryable(stage, "LOCAL_AUTHORITY_UNAVAILABLE")
        // A response that could not be understood is treated as permanent rather than retried.
        CredentialBrokerResult.InvalidResponse ->
            WindowsManagedTransitionResult.Failed(stage, "INVALID_RESPONSE")
        is CredentialBrokerResult.Success -> error("Successful broker result cannot be mapped as failure")
    }

/**
 * Follows the same rules as the transition failure mapper, but builds readiness results. Keep the
 * two in step when changing either.
 */
internal fun <T : Any> CredentialBrokerResult<T>.toReadinessFailure(
    stage: String
): WindowsCredentialReadinessResult =
    when (this) {
        is CredentialBrokerResult.Rejected ->
            if (retryable) WindowsCredentialReadinessResult.Retryable(stage, code)
            else WindowsCredentialReadinessResult.Failed(stage, code)
        CredentialBrokerResult.Unavailable ->
            WindowsCredentialReadinessResult.Retryable(stage, "LOCAL_AUTHORITY_UNAVAILABLE")
        CredentialBrokerResult.InvalidResponse ->
            WindowsCredentialReadinessResult.Failed(stage, "INVALID_RESPONSE")
        is CredentialBrokerResult.Success -> error("Successful broker result cannot be mapped as failure")
    }

/**
 * Only an unreachable control plane, or a rejection flagged retryable, leads to a retry.
 */
private fun ManagedProfilesResult.failure(stage: String): WindowsManagedTransitionResult =
    when (this) {
        ManagedProfilesResult.Unreachable ->
            WindowsManagedTransitionResult.Retryable(stage, "CONTROL_PLANE_UNAVAILABLE")
        ManagedProfilesResult.InvalidResponse ->
            WindowsManagedTransitionResult.Failed(stage, "INVALID_RESPONSE")
        is ManagedProfilesResult.Rejected ->
            if (retryable) WindowsManagedTransitionResult.Retryable(stage, code)
            else WindowsManagedTransitionResult.Failed(stage, code)
        is ManagedProfilesResult.Success -> error("Successful profiles result cannot be mapped as failure")
    }

/**
 * Uses the same mapping as the profiles mapper for delivery calls.
 */
private fun <T : Any> ManagedDeliveryHttpResult<T>.failure(stage: String): WindowsManagedTransitionResult =
    when (this) {
        ManagedDeliveryHttpResult.Unreachable ->
            WindowsManagedTransitionResult.Retryable(stage, "CONTROL_PLANE_UNAVAILABLE")
        ManagedDeliveryHttpResult.InvalidResponse ->
            WindowsManagedTransitionResult.Failed(stage, "INVALID_RESPONSE")
        is ManagedDeliveryHttpResult.Rejected ->
            if (retryable) WindowsManagedTransitionResult.Retryable(stage, code)
            else WindowsManagedTransitionResult.Failed(stage, code)
        is ManagedDeliveryHttpResult.Success -> error("Successful delivery result cannot be mapped as failure")
    }

/**
 * Anchored whole-string match of 1 to 128 letters, digits, dots, underscores, colons or hyphens.
 * An empty string does not match.
 */
internal val DEVICE_ID = Regex("^[A-Za-z0-9._:-]{1,128}$")
/**
 * Uses the same character set as DEVICE_ID, capped at 64 characters.
 */
internal val REQUEST_ID = Regex("^[A-Za-z0-9._:-]{1,64}$")
/**
 * Requires the fixed prefix followed by exactly 22 base64url characters, so a match is always 26
 * characters long.
 */
internal val TRANSITION_ID = Regex("^trs_[A-Za-z0-9_-]{22}$")
internal val BUNDLE_ID = Regex("^bnd_[A-Za-z0-9_-]{22}$")
internal val CONNECTION_ID = Regex("^con_[A-Za-z0-9_-]{22}$")
/**
 * Exactly 43 base64url characters, which is the unpadded length of 32 bytes: 256 bits divided by 6
 * bits per character, rounded up, is 43.
 */
internal val BASE64URL_256 = Regex("^[A-Za-z0-9_-]{43}$")
