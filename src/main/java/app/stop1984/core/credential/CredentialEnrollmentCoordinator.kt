/*
 * Drives registration of a device credential key one step per call, from the key state the local
 * broker reports through owner approval, server registration, proof of possession and final
 * activation. Each call to advance reads the broker inventory and branches on it: an absent key
 * starts enrollment, a pending key either moves through owner approval and registration or resumes
 * the proof, and an active key ends the flow. Progress across calls is kept in the transaction
 * store, which holds the idempotency key, subject digest, approval data and register capability.
 * The store is saved before each remote step and cleared whenever the flow ends or the stored data
 * no longer fits the inventory.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.ipc.IpcV3ResponseData
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonObject
import app.stop1984.core.ipc.IpcV3Recovery

/**
 * The credentials and clock parameters are functions, called at each use, so a long flow always
 * reads current session credentials and time rather than values captured at construction.
 */
class CredentialEnrollmentCoordinator(
    private val api: CredentialEnrollmentApi,
    private val broker: CredentialKeyBroker,
    private val transactionStore: CredentialEnrollmentTransactionStore,
    private val credentials: () -> DeviceSessionCredentials,
    private val digest: CredentialEnrollmentDigest,
    private val idGenerator: CredentialEnrollmentIdGenerator,
    private val clock: () -> Instant,
    private val capabilitySource: CredentialEnrollmentCapabilitySource,
    private val resetOrigin: (String) -> JsonObject? = CredentialEnrollmentCoordinatorCallback,
) {
    /**
     * Returns a result for the caller to act on rather than looping, so a caller repeats advance
     * after each AwaitingOwner, RetryAt or Retryable until it gets Active, Terminal or Failed.
     */
    suspend fun advance(deviceId: String, enrollmentHandoffId: String? = null): CredentialEnrollmentResult =
        try {
            // Only a successful status is unwrapped and its inventory used. Any
            // other broker result becomes a failure tagged with the status stage.
            when (val inventory = broker.status()) {
                is CredentialBrokerResult.Success -> advanceInventory(
                    deviceId, enrollmentHandoffId, inventory.value)
                else -> inventory.failure("credential_key_status")
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // reported as a failure.
            if (error is CancellationException) throw error
            // Every other throwable ends up here, including the require, requireNotNull, check and
            // error calls below, so any identity or consistency mismatch reports as local_state
            // LOCAL_STATE_INVALID.
            CredentialEnrollmentResult.Failed("local_state", "LOCAL_STATE_INVALID")
        }

    /**
     * Maps each of the four inventory shapes to its next step. Both key-carrying pending and
     * active branches insist that the inventory belongs to the requested device.
     */
    private suspend fun advanceInventory(
        deviceId: String,
        enrollmentHandoffId: String?,
        inventory: IpcV3ResponseData.CredentialKeyInventory,
    ): CredentialEnrollmentResult =
        when (inventory) {
            is IpcV3ResponseData.CredentialKeyInventory.Absent -> {
                // With no key present, any stored transaction belongs to an earlier key and would
                // fail the match check later, so it is dropped first.
                transactionStore.clear()
                // Without a handoff id this throws, which advance turns into LOCAL_STATE_INVALID.
                // No begin call is made in that case.
                val beginAdmission = requireNotNull(enrollmentHandoffId) {
                    "Enrollment admission handoff is required before CNG allocation"
                }
                val pendingInventory =
                    broker.beginEnrollment(deviceId, beginAdmission)
                        .let { result ->
                            if (result !is CredentialBrokerResult.Success) {
                                // The non-local return leaves advanceInventory directly with the
                                // broker failure under the begin stage.
                                return result.failure("credential_key_begin_enrollment")
                            }
                            result.value
                        }
                // admissionDerived is true because the begin call itself carried the handoff
                // admission, which makes advanceApproval skip binding a fresh capability.
                advancePending(pendingInventory, admissionDerived = true)
            }
            is IpcV3ResponseData.CredentialKeyInventory.PendingOnly -> {
                // A pending key reported for another device throws here and ends as
                // LOCAL_STATE_INVALID.
                require(inventory.deviceId == deviceId)
                advancePending(inventory.pendingKey, admissionDerived = false)
            }
            is IpcV3ResponseData.CredentialKeyInventory.ActiveOnly -> {
                // The key must be both for this device and in the active state. Otherwise the call
                // ends as LOCAL_STATE_INVALID.
                require(inventory.deviceId == deviceId && inventory.activeKey.state == "active")
                // Enrollment is complete, so any leftover transaction is discarded before
                // reporting the key id.
                transactionStore.clear()
                CredentialEnrollmentResult.Active(inventory.activeKey.keyId)
            }
            is IpcV3ResponseData.CredentialKeyInventory.ActiveAndPending ->
                CredentialEnrollmentResult.Failed("credential_key_status", "OUT_OF_SCOPE_KEY_STATE")
        }

    /**
     * Rejects any pending key that is not for registration or lacks an enrollment capability, then
     * dispatches on the pending state string. Any state other than the two handled ones is out of
     * scope.
     */
    private suspend fun advancePending(
        pending: IpcV3ResponseData.PendingCredentialKey,
        admissionDerived: Boolean,
    ): CredentialEnrollmentResult {
        require(pending.purpose == "register")
        requireNotNull(pending.enrollmentCapability)
        return when (pending.state) {
            "pending_owner_approval" -> advanceApproval(pending, admissionDerived)

            "pending_proof" -> resumeProof(pending)
            else ->
                CredentialEnrollmentResult.Failed("credential_key_status", "OUT_OF_SCOPE_KEY_STATE")
        }
    }

    /**
     * Runs the owner approval stage. It binds or reuses the pending identity, ensures a
     * transaction exists, then either registers with a saved approval, polls an outstanding one,
     * or prepares a new one.
     */
    private suspend fun advanceApproval(
        pending: IpcV3ResponseData.PendingCredentialKey,
        admissionDerived: Boolean,
    ): CredentialEnrollmentResult {
        // The store is loaded before deciding whether to bind, because a stored transaction means
        // this key was already admitted on an earlier call.
        val stored = transactionStore.load()
        // A fresh capability is only bound when neither a stored transaction nor the begin step admitted us.
        val capabilityBoundPending =
            if (stored == null && !admissionDerived) {
                // The freshly bound pending key must describe the same key as the inventory, so
                // the subject and transaction below come from the bound copy.
                when (val bound = capabilitySource.bindFresh(pending.deviceId, pending.pendingKeyHandle)) {
                    is CredentialEnrollmentCapabilityResult.Bound -> bound.pendingKey.also {
                        require(it.matchesPendingIdentity(pending))
                    }
                    is CredentialEnrollmentCapabilityResult.NotAdmitted ->
                        return CredentialEnrollmentResult.Retryable("rollout_enrollment", "ROLLOUT_ENROLLMENT_NOT_ADMITTED")
                    is CredentialEnrollmentCapabilityResult.RetryAt ->
                        return CredentialEnrollmentResult.RetryAt(bound.instant, bound.code)
                    is CredentialEnrollmentCapabilityResult.Retryable ->
                        return CredentialEnrollmentResult.Retryable(bound.stage, bound.code)
                    is CredentialEnrollmentCapabilityResult.Failed ->
                        return CredentialEnrollmentResult.Failed(bound.stage, bound.code)
                }
            } else {
                // With a stored transaction or a begin-derived admission, the inventory's pending
                // key is used as-is.
                pending
            }
        // The subject is built from the four identity fields only, so its digest stays the same
        // across calls for the same pending key.
        val subject = EnrollmentSubject(
            capabilityBoundPending.deviceId,
            capabilityBoundPending.installationId,
            capabilityBoundPending.pendingKeyHandle,
            capabilityBoundPending.publicKeySha256,
        )
        // The digest is SHA-256 over the canonical JSON bytes, encoded as base64url. Both the
        // stored transaction and the server's prepare answer must carry exactly this value.
        val subjectDigest = digest.sha256Base64Url(canonicalPhase9Json(subject.json()).encodeToByteArray())
        // A stored transaction for another key or subject is cleared and the call fails as local
        // state. The next advance therefore starts over with a new transaction.
        val transaction = stored?.also {
            if (!it.matches(capabilityBoundPending, subjectDigest)) {
                transactionStore.clear()
                error("Credential enrollment transaction does not match protected inventory")
            }
        } ?: CredentialEnrollmentTransaction(
            deviceId = capabilityBoundPending.deviceId,
            installationId = capabilityBoundPending.installationId,
            pendingKeyHandle = capabilityBoundPending.pendingKeyHandle,
            publicKeySha256 = capabilityBoundPending.publicKeySha256,
            idempotencyKey = idGenerator.nextRequestId(),
            subjectDigest = subjectDigest,
        ).also(transactionStore::save)
        // Auth uses the inventory's device id, which matchesPendingIdentity has already tied to
        // the bound copy.
        val auth = CredentialDeviceAuth(pending.deviceId, credentials())

        // A saved owner approval must still validate against this subject, approval id and digest,
        // and the expiry it yields must equal the one stored.
        transaction.ownerApproval?.let { approval ->
            require(
                validateApprovedOwnerObject(
                    approval,
                    subject.json(),
                    requireNotNull(transaction.approvalId),
                    transaction.subjectDigest,
                ) == transaction.approvalExpiresAt,
            )
            // Expiry ends the flow only while no register capability is stored. Once registration
            // has bound a capability, the register call proceeds, and an expired approval surfaces
            // from the server as OWNER_APPROVAL_EXPIRED.
            if (clock() >= requireNotNull(transaction.approvalExpiresAt) &&
                transaction.registerEnrollmentCapability == null
            ) {
                transactionStore.clear()
                return CredentialEnrollmentResult.Terminal("expired")
            }
            return registerApproved(auth, capabilityBoundPending, transaction)
        }
        // An approval id without an owner approval means prepare already succeeded on an earlier
        // call and only the status is still unknown.
        if (transaction.approvalId != null) {
            return pollApproval(auth, capabilityBoundPending, transaction)
        }
        val prepared = api.prepareApproval(auth, transaction.idempotencyKey, subject).let { result ->
            if (result !is CredentialHttpResult.Success) {
                // A failed prepare leaves the saved transaction in place, so the next advance
                // retries prepare with the same idempotency key.
                return result.failure("owner_approval_prepare")
            }
            result.value
        }
        // The server must echo the same subject digest computed locally. A mismatch ends as
        // LOCAL_STATE_INVALID.
        require(prepared.subjectDigest == subjectDigest)
        // The approval window must lie in the future and at most ten minutes ahead.
        require(
            prepared.expiresAt > clock() &&
                prepared.expiresAt <= clock() + 10.toDuration(DurationUnit.MINUTES),
        )
        val prepareTransaction =
            transaction.copy(
                approvalId = prepared.approvalId,
                approvalExpiresAt = prepared.expiresAt,
                telegramUrl = prepared.telegramUrl,
            )
        // The approval id, expiry and URL are saved before returning, so the next advance takes
        // the poll path instead of preparing again.
        transactionStore.save(prepareTransaction)
        return CredentialEnrollmentResult.AwaitingOwner(
            prepared.telegramUrl,
            prepared.pollAfterSeconds,
            prepared.expiresAt,
        )
    }

    /**
     * Polls the server for the outcome of an approval that has already been prepared. It either
     * keeps waiting, stores an approved owner object and registers, or ends the flow on a terminal
     * state.
     */
    private suspend fun pollApproval(
        auth: CredentialDeviceAuth,
        pending: IpcV3ResponseData.PendingCredentialKey,
        transaction: CredentialEnrollmentTransaction,
    ): CredentialEnrollmentResult {
        val approvalId = requireNotNull(transaction.approvalId)
        // The locally stored expiry is checked before any network call. Once it has passed, the
        // transaction is dropped and the result is the expired terminal state.
        if (clock() >= requireNotNull(transaction.approvalExpiresAt)) {
            transactionStore.clear()
            return CredentialEnrollmentResult.Terminal("expired")
        }
        return when (
            val result =
                api.approvalStatus(
                    auth,
                    approvalId,
                    transaction.subjectDigest,
                )
        ) {
            is CredentialHttpResult.Success -> {
                when (val state = result.value) {
                    is OwnerApprovalStatus.Pending -> {
                        // The pending answer must fit the transaction. The URL comes from the
                        // stored transaction, while the poll interval and expiry come from the
                        // server.
                        require(state.matches(transaction))
                        CredentialEnrollmentResult.AwaitingOwner(requireNotNull(transaction.telegramUrl), state.pollAfterSeconds, state.expiresAt)
                    }
                    is OwnerApprovalStatus.Approved -> {
                        require(
                            state.approvalId == approvalId &&
                                state.subjectDigest == transaction.subjectDigest,
                        )
                        // The owner object is validated against a subject rebuilt from the pending
                        // key passed in, and the returned expiry must still lie ahead of the
                        // clock.
                        val approvedExpiresAt =
                            validateApprovedOwnerObject(
                                state.ownerApproval,
                                EnrollmentSubject(
                                        pending.deviceId,
                                        pending.installationId,
                                        pending.pendingKeyHandle,
                                        pending.publicKeySha256,
                                    ).json(),
                                approvalId,
                                transaction.subjectDigest,
                            )
                        require(clock() < approvedExpiresAt)
                        val savedApproval =
                            transaction.copy(
                                approvalExpiresAt = approvedExpiresAt,
                                ownerApproval = state.ownerApproval,
                            )
                        // The approval is saved before registering, so a later call that fails
                        // mid-register resumes at the saved-approval branch of advanceApproval.
                        transactionStore.save(savedApproval)
                        registerApproved(auth, pending, savedApproval)
                    }
                    is OwnerApprovalStatus.Terminal -> {
                        require(
                            state.approvalId == approvalId &&
                                state.subjectDigest == transaction.subjectDigest,
                        )
                        // A terminal answer must name this approval and digest. Its state string
                        // is then passed through as the result.
                        transactionStore.clear()
                        CredentialEnrollmentResult.Terminal(state.state)
                    }
                }
            }
            else -> result.failure("owner_approval_status")
        }
    }

    /**
     * Registers the approved key with the server. It first ensures the transaction holds an
     * enrollment capability and reset receipt, then hands the server's challenge to
     * proveAndFinalize.
     */
    private suspend fun registerApproved(
        auth: CredentialDeviceAuth,
        pending: IpcV3ResponseData.PendingCredentialKey,
        transaction: CredentialEnrollmentTransaction,
    ): CredentialEnrollmentResult {
        // The expected reset receipt depends only on the installation id, so a capability stored
        // on an earlier call is reusable only if its receipt equals this value.
        val expectedResetReceipt =
            resetOrigin(pending.installationId)
        // check here never throws. When a capability is stored with a different receipt, the
        // message lambda returns RESET_ORIGIN_INTENT_CONFLICT from registerApproved. With no
        // capability stored, the condition always passes.
        check(
            transaction.registerEnrollmentCapability == null ||
                transaction.registerResetReceipt == expectedResetReceipt,
        ) {
            return CredentialEnrollmentResult.Failed("credential_key_register", "RESET_ORIGIN_INTENT_CONFLICT")
        }
        val registerTransaction =
            transaction.registerEnrollmentCapability?.let { capability ->
                require(capability == pending.enrollmentCapability)
                transaction to pending
            } ?: run {
                when (val bound = capabilitySource.bindFresh(pending.deviceId, pending.pendingKeyHandle)) {
                    is CredentialEnrollmentCapabilityResult.Bound -> {
                        val refreshed = bound.pendingKey
                        require(refreshed.matchesPendingIdentity(pending))
                        val updated =
                            transaction.copy(
                                registerEnrollmentCapability =
                                    requireNotNull(refreshed.enrollmentCapability),
                                registerResetReceipt =
                                    transaction.registerResetReceipt ?: expectedResetReceipt,

                            )
                        // The bound capability is persisted before the register call, so a retry
                        // after a transport failure takes the reuse branch above.
                        transactionStore.save(updated)
                        updated to refreshed
                    }
                    is CredentialEnrollmentCapabilityResult.NotAdmitted ->
                        return CredentialEnrollmentResult.Retryable("rollout_enrollment", "ROLLOUT_ENROLLMENT_NOT_ADMITTED")
                    is CredentialEnrollmentCapabilityResult.RetryAt ->
                        return CredentialEnrollmentResult.RetryAt(bound.instant, bound.code)
                    is CredentialEnrollmentCapabilityResult.Retryable ->
                        return CredentialEnrollmentResult.Retryable(bound.stage, bound.code)
                    is CredentialEnrollmentCapabilityResult.Failed ->
                        return CredentialEnrollmentResult.Failed(bound.stage, bound.code)
                }
            }
        // The pair carries the transaction holding the approval and capability, plus the pending
        // key whose public key and handle are sent.
        val (ownerApprovalTransaction, pendingForCapability) = registerTransaction
        return when (
            val result =
                api.registerWithOrigin(
                    auth = auth,
                    installationId = pendingForCapability.installationId,
                    pendingKeyHandle = pendingForCapability.pendingKeyHandle,
                    publicKey = pendingForCapability.publicKey,

                    publicKeySha256 = pendingForCapability.publicKeySha256,
                    ownerApproval = requireNotNull(ownerApprovalTransaction.ownerApproval),
                    enrollmentCapability = requireNotNull(ownerApprovalTransaction.registerEnrollmentCapability),
                    resetReceipt = ownerApprovalTransaction.registerResetReceipt,
                )
        ) {
            is CredentialHttpResult.Success -> {
                val response = result.value
                // The server must answer for the same pending handle. Its key id and lineage then
                // become the values the proof must match.
                require(response.pendingKeyHandle == pendingForCapability.pendingKeyHandle)
                proveAndFinalize(
                    auth,
                    response.profileKeyset,
                    response.challenge,
                    pendingForCapability,
                    response.keyId,
                    response.installationLineageId,
                )
            }
            is CredentialHttpResult.Rejected ->
                when (result.code) {
                    "OWNER_APPROVAL_EXPIRED" -> {
                        // An expired approval cannot be reused, so the transaction is dropped and
                        // the flow ends as expired.
                        transactionStore.clear()
                        CredentialEnrollmentResult.Terminal("expired")
                    }
                    "ROLLOUT_ENROLLMENT_NOT_ADMITTED" -> {
                        // Drop the capability so the next attempt binds a fresh one.
                        transactionStore.save(ownerApprovalTransaction.copy(registerEnrollmentCapability = null))
                        result.failure("credential_key_register")
                    }
                    else -> result.failure("credential_key_register")
                }
            else -> result.failure("credential_key_register")
        }
    }

    /**
     * Resumes a key already in the proof state. The stored transaction is cleared because this
     * path needs only the inventory's key id and lineage, which must both be present.
     */
    private suspend fun resumeProof(pending: IpcV3ResponseData.PendingCredentialKey): CredentialEnrollmentResult {
        transactionStore.clear()
        val serverKeyId = requireNotNull(pending.keyId)
        val auth = CredentialDeviceAuth(pending.deviceId, credentials())
        return when (val challenge = api.challenge(auth, pending.installationId, pending.pendingKeyHandle, serverKeyId)) {
            is CredentialHttpResult.Success ->
                continueChallengeResponse(
                    auth,
                    challenge.value,
                    pending,
                    serverKeyId,
                    requireNotNull(pending.installationLineageId),
                )
            else -> challenge.failure("credential_key_challenge")
        }
    }

    /**
     * A receipt answer finalizes directly with the inventory's binding id and no refresh
     * authority. A challenge answer goes through the broker proof first.
     */
    private suspend fun continueChallengeResponse(
        auth: CredentialDeviceAuth,
        response: CredentialChallengeResponse,
        pending: IpcV3ResponseData.PendingCredentialKey,
        serverKeyId: String,
        serverLineageId: String,
    ): CredentialEnrollmentResult =
        when (response) {
            is CredentialChallengeResponse.Receipt ->
                finalizeReceipt(
                    response.profileKeyset,
                    response.receipt,
                    pending,
                    requireNotNull(pending.accountDeviceBindingId),
                    serverLineageId,
                    serverKeyId,
                )
            is CredentialChallengeResponse.Challenge ->
                proveAndFinalize(
                    auth,
                    response.profileKeyset,
                    response.challenge,
                    pending,
                    serverKeyId,
                    serverLineageId,
                )
        }

    /**
     * Has the broker sign the server challenge, submits the proof, and finalizes with the
     * resulting receipt. Only this path passes auth on to finalizeReceipt, enabling its one
     * receipt refresh.
     */
    private suspend fun proveAndFinalize(
        auth: CredentialDeviceAuth,
        challengeKeyset: JsonObject,
        initialChallenge: JsonObject,
        pending: IpcV3ResponseData.PendingCredentialKey,
        serverKeyId: String,
        serverLineageId: String,
    ): CredentialEnrollmentResult {
        var trustedKeyset = challengeKeyset
        var completion = broker.completeProof(trustedKeyset, initialChallenge)
        // A stale challenge is refreshed once; the server may answer with a receipt instead.
        if (completion.requiresChallengeRefresh()) {
            val refreshedChallenge =
                api.challenge(auth, pending.installationId, pending.pendingKeyHandle, serverKeyId).let { result ->
                    if (result !is CredentialHttpResult.Success) {
                        // A failed refresh fetch ends the call under the challenge stage. The
                        // first completion result is discarded.
                        return result.failure("credential_key_challenge")
                    }
                    result.value
                }
            when (refreshedChallenge) {
                is CredentialChallengeResponse.Receipt ->
                    return finalizeReceipt(
                        refreshedChallenge.profileKeyset,
                        refreshedChallenge.receipt,
                        pending,
                        requireNotNull(pending.accountDeviceBindingId),
                        serverLineageId,
                        serverKeyId,
                    )
                is CredentialChallengeResponse.Challenge -> {
                    // The keyset is replaced together with the challenge, so the proof and the
                    // later finalize use the keyset that came with the refreshed challenge.
                    trustedKeyset = refreshedChallenge.profileKeyset
                    completion =
                        broker.completeProof(
                            trustedKeyset,
                            refreshedChallenge.challenge,
                        )
                }
            }
        }
        // The second completion is not checked for another refresh. If it is not a success, it
        // fails here under the proof stage.
        val proof = completion.let { result ->
            if (result !is CredentialBrokerResult.Success) {
                return result.failure("credential_key_complete_proof")
            }
            result.value
        }
        // The proof must be for registration and match the pending handle, the server key id and
        // the lineage id.
        require(proof.purpose == "register")
        require(proof.pendingKeyHandle == pending.pendingKeyHandle)
        require(
            proof.keyId == serverKeyId &&
                proof.installationLineageId == serverLineageId,
        )
        // The inventory key id is known only when resuming from the proof state. On the register
        // path it is null and this check is skipped.
        pending.keyId?.let { pendingKeyId -> require(proof.keyId == pendingKeyId) }
        val admittedReceipt =
            api.submitProof(
                auth,
                proof.pendingKeyHandle,
                proof.challengeId,
                proof.keyId,
                proof.proof,
            ).let { result ->
                if (result !is CredentialHttpResult.Success) {
                    return result.failure("credential_key_proof")
                }
                result.value
            }
        // The binding id and lineage come from the broker's proof rather than the inventory, and
        // auth is passed as the refresh authority.
        return finalizeReceipt(
            trustedKeyset,
            admittedReceipt,
            pending,
            proof.accountDeviceBindingId,
            proof.installationLineageId,
            proof.keyId,
            auth,
        )
    }

    /**
     * Has the broker finalize the receipt and accepts only an active finalize operation matching
     * the expected device, installation, binding, lineage and key. The store is cleared on
     * success.
     */
    private suspend fun finalizeReceipt(
        profileKeyset: JsonObject,
        receipt: JsonObject,
        pending: IpcV3ResponseData.PendingCredentialKey,
        accountDeviceBindingId: String,
        installationLineageId: String,
        keyId: String,
        receiptAuthorityRefresh: CredentialDeviceAuth? = null,
    ): CredentialEnrollmentResult =
        broker.finalize(profileKeyset, receipt).let { result ->
            // With refresh authority, re-fetch the receipt once and retry only if it is unchanged.
            if (receiptAuthorityRefresh != null && result.requiresReceiptAuthorityRefresh()) {
                val refreshedChallenge =
                    api.challenge(
                        receiptAuthorityRefresh,
                        pending.installationId,
                        pending.pendingKeyHandle,
                        keyId,
                    ).let { uncertainChallenge ->
                        if (uncertainChallenge !is CredentialHttpResult.Success) {
                            // A failed re-fetch reports under the challenge stage, not the
                            // finalize stage.
                            return uncertainChallenge.failure("credential_key_challenge")
                        }
                        uncertainChallenge.value
                    }
                return when (refreshedChallenge) {
                    is CredentialChallengeResponse.Receipt -> {
                        // As with the check above, a differing receipt makes the message lambda
                        // return INVALID_RESPONSE from finalizeReceipt instead of throwing.
                        require(refreshedChallenge.receipt == receipt) {
                            return CredentialEnrollmentResult.Failed(
                                "credential_key_challenge",
                                "INVALID_RESPONSE",
                            )
                        }
                        // The recursive call passes no refresh authority, so a second refresh
                        // request falls through to the failure path below and the retry happens at
                        // most once.
                        finalizeReceipt(
                            refreshedChallenge.profileKeyset,
                            refreshedChallenge.receipt,
                            pending,
                            accountDeviceBindingId,
                            installationLineageId,
                            keyId,
                        )
                    }
                    is CredentialChallengeResponse.Challenge ->
                        CredentialEnrollmentResult.Failed("credential_key_challenge", "INVALID_RESPONSE")
                }
            }
            // A non-success result without refresh authority, or one not asking for refresh, fails
            // under the finalize stage.
            if (result !is CredentialBrokerResult.Success) {
                return result.failure("credential_key_finalize")
            }
            val operation = result.value
            require(
                operation.operation == "finalize" &&
                    operation.state == "active" &&
                    operation.deviceId == pending.deviceId &&
                    operation.installationId == pending.installationId &&
                    operation.accountDeviceBindingId == accountDeviceBindingId &&
                    operation.installationLineageId == installationLineageId &&
                    operation.keyId == keyId,
            )
            // The key is active, so the transaction is no longer needed. A later advance sees
            // ActiveOnly and clears again harmlessly.
            transactionStore.clear()
            CredentialEnrollmentResult.Active(operation.keyId)
        }

}

/*
 * Holds the checks an enrollment flow uses to compare stored state with server data, to validate a
 * signed owner approval strictly, and to sort broker rejections that call for a keyset, challenge
 * or receipt-authority refresh. Failed HTTP and broker results become Retryable or Failed
 * enrollment results tagged with the stage that produced them. The strict JSON readers throw on
 * any missing or mistyped field, so validateApprovedOwnerObject either returns the approval expiry
 * or throws.
 */
/**
 * True only when each pending-key field the transaction recorded agrees and its subject digest
 * equals the caller's expected digest; purpose, state and key ids are not compared here.
 */
internal fun CredentialEnrollmentTransaction.matches(pending: IpcV3ResponseData.PendingCredentialKey, expectedSubjectDigest: String) = deviceId == pending.deviceId && installationId == pending.installationId && pendingKeyHandle == pending.pendingKeyHandle && publicKeySha256 == pending.publicKeySha256 && subjectDigest == expectedSubjectDigest

/**
 * Stricter than the transaction check: purpose, state, binding, lineage and both key ids must also
 * be equal, so a pending key whose state changed counts as a different identity.
 */
internal fun IpcV3ResponseData.PendingCredentialKey.matchesPendingIdentity(previous: IpcV3ResponseData.PendingCredentialKey) =
    deviceId == previous.deviceId && installationId == previous.installationId &&
        pendingKeyHandle == previous.pendingKeyHandle && purpose == previous.purpose &&
        state == previous.state && publicKey == previous.publicKey &&
        publicKeySha256 == previous.publicKeySha256 &&
        accountDeviceBindingId == previous.accountDeviceBindingId &&
        installationLineageId == previous.installationLineageId &&
        keyId == previous.keyId && previousKeyId == previous.previousKeyId

/**
 * All three must equal the transaction's values, so an approval with the same id but a moved
 * expiry does not match.
 */
internal fun OwnerApprovalStatus.Pending.matches(transaction: CredentialEnrollmentTransaction) =
    approvalId == transaction.approvalId &&
        subjectDigest == transaction.subjectDigest &&
        expiresAt == transaction.approvalExpiresAt

// Checks the signed owner approval envelope field by field and returns its expiry.
fun validateApprovedOwnerObject(approval: JsonObject, subject: JsonObject, approvalId: String, subjectDigest: String): Instant {
    // Set equality rejects both missing and extra keys, here and at each nested level.
    require(approval.keys == setOf("schema_version", "signed_transcript", "signature"))
    require(approval.strictInt("schema_version") == 1)
    val transcript = approval.strictObject("signed_transcript")
    require(transcript.keys == setOf("payload", "signature_algorithm", "signing_key_id"))
    require(transcript.strictString("signature_algorithm") == "Ed25519")
    require(transcript.strictString("signing_key_id").matches(Regex("^psk_[A-Za-z0-9_-]{22}$")))
    // 86 unpadded base64url characters encode 64 bytes, the size of an Ed25519 signature.
    require(approval.strictString("signature").matches(Regex("^[A-Za-z0-9_-]{86}$")))
    val inner = transcript.strictObject("payload")
    require(inner.keys == setOf("schema", "schema_version", "approval_id", "account_id_hash", "authority", "consumption", "subject", "subject_digest", "approved_at", "expires_at"))
    require(inner.strictString("schema") == "stop1984.owner-approval")
    require(inner.strictInt("schema_version") == 1)
    require(inner.strictString("approval_id") == approvalId)
    // The embedded subject must be structurally equal to the caller's subject object, not just
    // carry the same digest.
    require(inner.strictString("account_id_hash").matches(BASE64URL_256)); require(inner.strictString("authority") == "telegram_mini_app_owner"); require(inner.strictString("consumption") == "single_use"); require(inner.strictObject("subject") == subject); require(inner.strictString("subject_digest") == subjectDigest)
    val approvedAt = inner.strictInstant("approved_at")
    val expiresAt = inner.strictInstant("expires_at")
    // The window must be exactly five minutes: approved at 12:00:00Z and expiring at 12:05:00Z
    // passes, while an expiry of 12:04:59Z throws.
    require(expiresAt - approvedAt == 5.toDuration(DurationUnit.MINUTES))
    return expiresAt
}

/**
 * Only a RETRY-recovery rejection with one of the two keyset-validity codes qualifies; the same
 * code with another recovery does not.
 */
private fun CredentialBrokerResult<*>.requiresKeysetRefresh() =
    this is CredentialBrokerResult.Rejected && recovery == IpcV3Recovery.RETRY &&
        code in setOf("PROFILE_KEYSET_EXPIRED", "PROFILE_KEYSET_NOT_YET_VALID")

/**
 * An expired challenge triggers a refresh whatever its recovery value, unlike the keyset codes.
 */
internal fun CredentialBrokerResult<*>.requiresChallengeRefresh() =
    requiresKeysetRefresh() ||
        this is CredentialBrokerResult.Rejected && code == "CREDENTIAL_CHALLENGE_EXPIRED"

internal fun CredentialBrokerResult<*>.requiresReceiptAuthorityRefresh() =
    requiresKeysetRefresh() ||
        this is CredentialBrokerResult.Rejected && code == "CREDENTIAL_RECEIPT_INVALID"

private const val OWNER_APPROVAL_EXPIRED_CODE = "OWNER_APPROVAL_EXPIRED"
private const val ROLLOUT_ENROLLMENT_NOT_ADMITTED_CODE = "ROLLOUT_ENROLLMENT_NOT_ADMITTED"

/**
 * Callers must pass only non-success results, because a Success throws.
 */
private fun CredentialHttpResult<*>.failure(stage: String): CredentialEnrollmentResult = when (this) {
    CredentialHttpResult.Unreachable -> CredentialEnrollmentResult.Retryable(stage, "NETWORK_UNREACHABLE")
    CredentialHttpResult.InvalidResponse -> CredentialEnrollmentResult.Failed(stage, "INVALID_RESPONSE")
    is CredentialHttpResult.Rejected -> if (retryable) CredentialEnrollmentResult.Retryable(stage, code) else CredentialEnrollmentResult.Failed(stage, code)
    is CredentialHttpResult.Success -> error("successful result cannot be mapped to failure")
}

private fun CredentialBrokerResult<*>.failure(stage: String): CredentialEnrollmentResult = when (this) {
    CredentialBrokerResult.Unavailable -> CredentialEnrollmentResult.Retryable(stage, "SERVICE_UNAVAILABLE")
    CredentialBrokerResult.InvalidResponse -> CredentialEnrollmentResult.Failed(stage, "INVALID_RESPONSE")
    is CredentialBrokerResult.Rejected -> if (retryable || recovery == IpcV3Recovery.RETRY) CredentialEnrollmentResult.Retryable(stage, code) else CredentialEnrollmentResult.Failed(stage, code)
    is CredentialBrokerResult.Success -> error("successful result cannot be mapped to failure")
}
