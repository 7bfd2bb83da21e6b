/*
 * Turns the credential broker's managed-target authority status into a Windows target-only sync
 * result. current() resolves the profiles binding, asks the broker for status with it, and maps
 * each broker outcome onto a matching sync result. toSyncSnapshot checks that a successful status
 * is consistent before it becomes a snapshot. A missing binding and the authority-absent rejection
 * both yield a successful absent snapshot, not an error.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

import java.util.concurrent.CancellationException

internal class BrokerWindowsTargetOnlySyncAuthority(
    private val binding: suspend () -> ManagedProfilesBinding?,
    private val broker: ManagedTargetAuthorityBroker,
) : WindowsTargetOnlySyncAuthority {
    override suspend fun current(): WindowsTargetOnlySyncAuthorityResult {
        // Any failure while resolving the binding, other than cancellation, becomes
        // InvalidResponse and the broker is never called.
        val resolved = try {
            binding()
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being caught by the
            // Throwable clause below.
            throw error
        } catch (_: Throwable) {
            return WindowsTargetOnlySyncAuthorityResult.InvalidResponse
        }
        // With no binding there is nothing to query, so the absent snapshot is built with a null
        // binding.
        if (resolved == null) {
            return WindowsTargetOnlySyncAuthorityResult.Success(
                WindowsTargetOnlySyncSnapshot.absent(null),
            )
        }

        return when (val result = broker.status(resolved)) {
            is CredentialBrokerResult.Success ->
                result.value.toSyncSnapshot(resolved)
            is CredentialBrokerResult.Rejected ->
                if (result.code == MANAGED_TARGET_AUTHORITY_ABSENT) {
                    // Only this one rejection code is turned into success, with an absent snapshot
                    // tied to the resolved binding. Other codes pass through with their retry
                    // flag, and the recovery value is dropped.
                    WindowsTargetOnlySyncAuthorityResult.Success(
                        WindowsTargetOnlySyncSnapshot.absent(resolved),
                    )
                } else {
                    WindowsTargetOnlySyncAuthorityResult.Rejected(
                        code = result.code,
                        retryable = result.retryable,
                    )
                }

            CredentialBrokerResult.Unavailable ->
                WindowsTargetOnlySyncAuthorityResult.Unavailable
            CredentialBrokerResult.InvalidResponse ->
                WindowsTargetOnlySyncAuthorityResult.InvalidResponse
        }
    }

    private fun IpcV3ResponseData.ManagedTargetAuthorityStatus.toSyncSnapshot(
        binding: ManagedProfilesBinding,
    ): WindowsTargetOnlySyncAuthorityResult {
        // Each authority state must match its delivery modes, digests and profile list. For
        // example, "enforced" with minimumDeliveryMode "legacy_plaintext" fails, and any
        // unrecognised state is invalid.
        val valid = when (authorityState) {
            "absent" -> deliveryMode == "legacy_plaintext" &&
                minimumDeliveryMode == "legacy_plaintext" &&
                bundleId == null &&
                bundleRevision == null &&
                bundleDigest == null &&
                bundlePayloadDigest == null &&
                credentialTargetPlanDigest == null &&
                credentialTargetEnvelopeDigest == null &&
                clientCapabilitiesCacheUntil == null &&
                profiles.isEmpty()
            "prepared" -> deliveryMode == "envelope_prepared" &&
                minimumDeliveryMode == "legacy_plaintext" &&
                bundlePayloadDigest != null &&
                credentialTargetEnvelopeDigest != null &&
                profiles.isNotEmpty()
            "rolled_back", "recovered" -> deliveryMode == "legacy_plaintext" &&
                minimumDeliveryMode == "legacy_plaintext" &&
                bundlePayloadDigest != null &&
                profiles.isEmpty()
            "enforced" -> deliveryMode == "envelope_enforced" &&
                minimumDeliveryMode == "envelope_enforced" &&
                bundlePayloadDigest != null &&
                credentialTargetEnvelopeDigest != null &&
                profiles.isNotEmpty()
            else -> false
        }
        if (!valid) return WindowsTargetOnlySyncAuthorityResult.InvalidResponse
        // Only the profile id and managed label are carried into the sync profile.
        val syncProfiles = profiles.map { profile ->
            WindowsTargetOnlySyncProfile(
                profileId = profile.profileId,
                managedLabel = profile.managedLabel,
            )
        }
        // authorityDigest and journalSequence are copied without any check.
        val snapshot = WindowsTargetOnlySyncSnapshot(
            binding = binding,
            authorityState = authorityState,
            deliveryMode = deliveryMode,
            minimumDeliveryMode = minimumDeliveryMode,
            authorityDigest = authorityDigest,
            bundleId = bundleId,
            bundleRevision = bundleRevision,
            bundleDigest = bundleDigest,
            credentialTargetPlanDigest = credentialTargetPlanDigest,
            credentialTargetEnvelopeDigest = credentialTargetEnvelopeDigest,
            journalSequence = journalSequence,
            profiles = syncProfiles,
        )
        return WindowsTargetOnlySyncAuthorityResult.Success(snapshot)
    }

    private companion object {
        /**
         * Rejection code that current() treats as an absent authority.
         */
        const val MANAGED_TARGET_AUTHORITY_ABSENT = "MANAGED_TARGET_AUTHORITY_ABSENT"
    }
}
