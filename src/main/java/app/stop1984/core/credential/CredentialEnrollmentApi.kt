/*
 * Declares suspend calls for credential enrollment, each authenticated by a CredentialDeviceAuth
 * and returning a CredentialHttpResult. They cover preparing and polling an owner approval,
 * registering a pending public key, then fetching a challenge and submitting a proof for that key.
 * The only behaviour defined here is the default registerWithOrigin, which routes to register.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

interface CredentialEnrollmentApi {
    suspend fun prepareApproval(
        auth: CredentialDeviceAuth,
        idempotencyKey: String,
        subject: EnrollmentSubject
    ): CredentialHttpResult<OwnerApprovalPrepare>

    suspend fun approvalStatus(
        auth: CredentialDeviceAuth,
        approvalId: String,
        subjectDigest: String
    ): CredentialHttpResult<OwnerApprovalStatus>

    suspend fun register(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        publicKey: String,
        publicKeySha256: String,
        ownerApproval: JsonObject,
        enrollmentCapability: JsonObject
    ): CredentialHttpResult<CredentialRegisterResponse>

    suspend fun registerWithOrigin(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        publicKey: String,
        publicKeySha256: String,
        ownerApproval: JsonObject,
        enrollmentCapability: JsonObject,
        resetReceipt: JsonObject?
    ): CredentialHttpResult<CredentialRegisterResponse> = if (resetReceipt == null) {
        // With no reset receipt, every argument is forwarded unchanged to register.
        register(
            auth = auth,
            installationId = installationId,
            pendingKeyHandle = pendingKeyHandle,
            publicKey = publicKey,
            publicKeySha256 = publicKeySha256,
            ownerApproval = ownerApproval,
            enrollmentCapability = enrollmentCapability
        )
    } else {
        // A non-null reset receipt yields InvalidResponse without calling register, unless an
        // implementation overrides this method.
        CredentialHttpResult.InvalidResponse
    }

    suspend fun challenge(
        auth: CredentialDeviceAuth,
        installationId: String,
        pendingKeyHandle: String,
        keyId: String
    ): CredentialHttpResult<CredentialChallengeResponse>

    /**
     * The result stays an untyped JsonObject instead of a dedicated response type.
     */
    suspend fun submitProof(
        auth: CredentialDeviceAuth,
        pendingKeyHandle: String,
        challengeId: String,
        keyId: String,
        proof: String
    ): CredentialHttpResult<JsonObject>
}
