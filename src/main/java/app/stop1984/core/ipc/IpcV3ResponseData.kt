/*
 * Defines the closed set of typed payloads that an IPC v3 response can carry, with one immutable
 * data class for each kind of reply. All of them sit under one sealed interface, so a `when` over
 * a payload is checked for exhaustiveness. Some payloads nest others: a connection reply wraps an
 * authority status, and key inventories embed active and pending key records. Only the
 * reset-readiness payload is marked for kotlinx serialization.
 */
package app.stop1984.core.ipc

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Because this interface is sealed, every implementor is declared in this file, and callers can
 * match all cases without an else branch.
 */
sealed interface IpcV3ResponseData {
    data class Version(val serviceVersion: String) : IpcV3ResponseData

    /**
     * The byte counters can never be null, while trafficSessionId can be; trafficAvailable is a
     * separate flag kept beside them.
     */
    data class Status(
        val state: ServiceState,
        val activeConnectionId: String?,
        val activeMemberId: String?,
        val activeTransport: IpcV3Transport?,
        val safeErrorCode: String?,
        val trafficSessionId: Long?,
        val rxBytes: Long,
        val txBytes: Long,
        val trafficAvailable: Boolean
    ) : IpcV3ResponseData

    data class ManagedTargetBundleAcceptance(
        val result: ManagedTargetAuthorityResult
    ) : IpcV3ResponseData

    data class DiagnosticEvents(
        val snapshot: RuntimeDiagnosticSnapshot
    ) : IpcV3ResponseData

    /**
     * Every bundle and keyset field is nullable, but the authority state, the delivery modes, the
     * authority digest and journalSequence are always present; profiles may be an empty list.
     */
    data class ManagedTargetAuthorityStatus(
        val authorityState: String,
        val deliveryMode: String,
        val minimumDeliveryMode: String,
        val authorityDigest: String,
        val bundleId: String?,
        val bundleRevision: Long?,
        val bundleDigest: String?,
        val bundlePayloadDigest: String?,
        val credentialTargetPlanDigest: String?,
        val credentialTargetEnvelopeDigest: String?,
        val clientCapabilitiesCacheUntil: String?,
        val profileKeysetVersion: Long?,
        val profileSigningKeyId: String?,
        val lastVerifiedAt: String?,
        val journalSequence: Long,
        val profiles: List<ManagedTargetProfileAuthority>
    ) : IpcV3ResponseData

    data class CredentialKeyOperation(
        val operation: String,
        val deviceId: String,
        val accountDeviceBindingId: String,
        val installationLineageId: String,
        val installationId: String,
        val replacementInstallationId: String?,
        val keyId: String,
        val state: String
    ) : IpcV3ResponseData

    /**
     * The four subtypes cover each combination of having an active key and a pending key, so the
     * subtype itself tells which keys exist. installationId is declared here so it can be read
     * without matching, and only Absent has no deviceId.
     */
    sealed interface CredentialKeyInventory : IpcV3ResponseData {
        val installationId: String

        data class Absent(
            override val installationId: String
        ) : CredentialKeyInventory

        data class PendingOnly(
            val deviceId: String,
            override val installationId: String,
            val pendingKey: PendingCredentialKey
        ) : CredentialKeyInventory

        data class ActiveOnly(
            val deviceId: String,
            override val installationId: String,
            val activeKey: ActiveCredentialKey
        ) : CredentialKeyInventory

        data class ActiveAndPending(
            val deviceId: String,
            override val installationId: String,
            val activeKey: ActiveCredentialKey,
            val pendingKey: PendingCredentialKey
        ) : CredentialKeyInventory
    }

    /**
     * This type implements the response interface itself, so it can be returned on its own and
     * also embedded in an inventory. Unlike ActiveCredentialKey, its keyId, binding and lineage
     * fields may be null.
     */
    data class PendingCredentialKey(
        val deviceId: String,
        val accountDeviceBindingId: String?,
        val installationLineageId: String?,
        val installationId: String,
        val pendingKeyHandle: String,
        val purpose: String,
        val state: String,
        val keyId: String?,
        val previousKeyId: String?,
        val publicKey: String,
        val publicKeySha256: String,
        val enrollmentCapability: JsonObject?
    ) : IpcV3ResponseData

    /**
     * This type is not a response payload; in this file it appears only as the activeKey of an
     * inventory state.
     */
    data class ActiveCredentialKey(
        val deviceId: String,
        val accountDeviceBindingId: String,
        val installationLineageId: String,
        val installationId: String,
        val keyId: String,
        val state: String,
        val publicKey: String,
        val publicKeySha256: String
    )

    /**
     * This type is not a response payload; it appears only as an entry of
     * ManagedTargetAuthorityStatus.profiles.
     */
    data class ManagedTargetProfileAuthority(
        val profileId: String,
        val managedLabel: String
    )

    data class ManagedTargetConnection(
        val status: ManagedTargetAuthorityStatus
    ) : IpcV3ResponseData

    /**
     * Like the rollout challenge and verification replies below, this carries a JsonObject as-is,
     * with no typed fields over it.
     */
    data class ManagedTargetExecutionCapabilities(
        val executionCapabilities: JsonObject
    ) : IpcV3ResponseData

    data class ManagedDeliveryOperation(
        val transitionId: String
    ) : IpcV3ResponseData

    data class RolloutAdmissionChallenge(
        val challenge: JsonObject
    ) : IpcV3ResponseData

    data class RolloutAdmissionVerification(
        val verification: JsonObject
    ) : IpcV3ResponseData

    data class CredentialKeyProof(
        val purpose: String,
        val accountDeviceBindingId: String,
        val installationLineageId: String,
        val pendingKeyHandle: String,
        val challengeId: String,
        val keyId: String,
        val previousKeyId: String?,
        val proof: String
    ) : IpcV3ResponseData

    @Serializable
    data class CredentialResetReadiness(
        val deviceId: String,
        val accountDeviceBindingId: String,
        val installationLineageId: String,
        val installationId: String,
        val keyId: String,
        val keyState: String,
        val publicKeySha256: String,
        val journalSequence: Long,
        val sourceDigest: String,
        val profileKeysetDigest: String
    ) : IpcV3ResponseData
}
