/*
 * Coordinates a device's move from legacy plaintext profile delivery to envelope-enforced managed
 * delivery, and separately reports credential enrollment readiness. Both public entry points run
 * under one mutex. Each validates its IDs, reads the credential key inventory from the key broker
 * and dispatches on it: absent or pending keys go through rollout admission and enrollment, while
 * an active key drives the delivery state machine. That machine saves every server mutation intent
 * (prepare, commit, rollback) with its idempotency key before sending it, so a later call resumes
 * from whatever the store holds. A completed enforcement or rollback resets the store to an empty
 * state, and unexpected exceptions become LOCAL_STATE_INVALID while cancellation propagates.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.IpcV3ResponseData.CredentialKeyInventory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * The credentials supplier is invoked each time a request is authenticated, so every delivery or
 * profiles call uses whatever credentials it returns at that moment.
 */
class WindowsManagedTransitionCoordinator(
    private val rolloutAdmission: RolloutAdmissionCoordinator,
    private val enrollment: CredentialEnrollmentCoordinator,
    private val keyBroker: CredentialKeyBroker,
    private val profilesApi: ManagedProfilesApi,
    private val deliveryApi: ManagedDeliveryApi,
    private val transitionBroker: ManagedTransitionBroker,
    private val store: WindowsManagedTransitionStore,
    private val credentials: () -> DeviceSessionCredentials,
    private val digest: ManagedTransitionDigest,
    private val idGenerator: ManagedTransitionIdGenerator,
) {
    /**
     * Serializes advanceEnrollment and advance so store loads, saves and server mutations from two
     * calls never interleave; Mutex is not reentrant, and none of the private methods called under
     * it re-enter a public method.
     */
    private val mutex = Mutex()

    /**
     * Reports whether the device has a usable credential key, returning Active with the key id
     * when one exists and otherwise driving enrollment by one step.
     */
    suspend fun advanceEnrollment(
        deviceId: String,
    ): WindowsCredentialReadinessResult =
        mutex.withLock {
            // A failed require or any other thrown error maps to LOCAL_STATE_INVALID, so callers
            // only ever see a result object; cancellation is caught first and rethrown.
            try {
                // DEVICE_ID is a regex; a non-matching device id throws here and ends as
                // LOCAL_STATE_INVALID before the broker is touched.
                require(DEVICE_ID.matches(deviceId))
                when (val inventory = keyBroker.status()) {
                    is CredentialBrokerResult.Rejected -> {
                        // Only the account-scope-unavailable rejection falls through to a fresh
                        // admission and enrollment attempt; every other rejection code is reported
                        // as a credential_key_status failure.
                        if (
                            inventory.code !=
                                "CREDENTIAL_ACCOUNT_SCOPE_UNAVAILABLE"
                        ) {
                            inventory.toReadinessFailure("credential_key_status")
                        } else {
                            // No inventory came back in this case, so enrollment is restarted from
                            // admission as if the key were absent.
                            refreshEnrollmentAdmission(deviceId)
                        }
                    }

                    is CredentialBrokerResult.Success ->
                        advanceEnrollmentInventory(deviceId, inventory.value)

                    else -> inventory.toReadinessFailure("credential_key_status")
                }
            } catch (error: CancellationException) {
                // Rethrowing keeps coroutine cancellation working; without it the Throwable branch
                // below would turn cancellation into a failure result.
                throw error
            } catch (_: Throwable) {
                WindowsCredentialReadinessResult.Failed(
                    stage = "local_state",
                    code = "LOCAL_STATE_INVALID",
                )
            }
        }

    /**
     * Asks rollout admission for ENROLLMENT and maps each non-admitted outcome one-to-one onto a
     * readiness result. An admitted verification must carry an enrollment handoff, whose id starts
     * enrollment. This is the same sequence as the Absent branch of advanceEnrollmentInventory.
     */
    private suspend fun refreshEnrollmentAdmission(
        deviceId: String,
    ): WindowsCredentialReadinessResult {
        val admission = rolloutAdmission.advance(RolloutAdmissionKind.ENROLLMENT, deviceId)
        // Only Admitted yields a value; every other branch returns from the function, so the code
        // after the when runs only once admission has been granted.
        val verification = when (admission) {
            is RolloutAdmissionAdvanceResult.Admitted -> admission.verification
            is RolloutAdmissionAdvanceResult.NotAdmitted ->
                return WindowsCredentialReadinessResult.NotAdmitted(
                    admission.verification.nextPollAfterSeconds,
                )
            is RolloutAdmissionAdvanceResult.RetryAt ->
                return WindowsCredentialReadinessResult.RetryAt(
                    instant = admission.instant,
                    code = admission.code,
                )
            is RolloutAdmissionAdvanceResult.Retryable ->
                return WindowsCredentialReadinessResult.Retryable(
                    stage = admission.stage,
                    code = admission.code,
                )
            is RolloutAdmissionAdvanceResult.Failed ->
                return WindowsCredentialReadinessResult.Failed(
                    stage = admission.stage,
                    code = admission.code,
                )
        }
        // Admission can succeed without a handoff; that case is a hard failure rather than an
        // enrollment call without a handoff id.
        val handoff = verification.enrollmentHandoff
            ?: return WindowsCredentialReadinessResult.Failed(
                stage = "rollout_enrollment",
                code = "HANDOFF_UNAVAILABLE",
            )
        return enrollment.advance(deviceId, handoff.handoffId).toReadinessResult()
    }

    // Runs one step of the managed delivery transition under the coordinator mutex; any
    // unexpected error is reported as an invalid local state.
    suspend fun advance(
        deviceId: String,
        connectionId: String,
        localPolicy: JsonObject,
    ): WindowsManagedTransitionResult =
        mutex.withLock {
            try {
                require(DEVICE_ID.matches(deviceId) && CONNECTION_ID.matches(connectionId))
                // The local policy is serialized with canonicalPhase9Json and hashed; the
                // resulting digest binds a prepared transition to this exact policy, and
                // advanceActive later rejects a call whose policy digest differs.
                val localPolicyDigest =
                    digest.sha256Base64Url(canonicalPhase9Json(localPolicy).encodeToByteArray())
                // The digest must match the 256-bit base64url pattern; any other output throws and
                // ends as LOCAL_STATE_INVALID.
                require(BASE64URL_256.matches(localPolicyDigest))
                val stored = store.load()
                // An empty state has a null deviceId; a state saved for a different device throws,
                // so a transition is never resumed under another device id.
                require(stored.deviceId == null || stored.deviceId == deviceId)
                // Unlike advanceEnrollment, every non-Success broker result here, including
                // account-scope rejections, is returned as a credential_key_status failure.
                when (val inventory = keyBroker.status()) {
                    is CredentialBrokerResult.Success -> advanceInventory(
                        deviceId = deviceId,
                        connectionId = connectionId,
                        localPolicy = localPolicy,
                        localPolicyDigest = localPolicyDigest,
                        stored = stored,
                        inventory = inventory.value,
                    )

                    else -> inventory.failure(stage = "credential_key_status")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                WindowsManagedTransitionResult.Failed(
                    stage = "local_state",
                    code = "LOCAL_STATE_INVALID",
                )
            }
        }

    /**
     * Dispatches on the key inventory for readiness. An absent key goes through admission and a
     * handoff, a pending key continues enrollment, an active key is reported, and a key that is
     * both active and pending is out of scope.
     */
    private suspend fun advanceEnrollmentInventory(
        deviceId: String,
        inventory: CredentialKeyInventory,
    ): WindowsCredentialReadinessResult =
        when (inventory) {
            is CredentialKeyInventory.Absent -> {
                val admission = rolloutAdmission.advance(
                    RolloutAdmissionKind.ENROLLMENT,
                    deviceId,
                )
                val verification = when (admission) {
                    is RolloutAdmissionAdvanceResult.Admitted -> admission.verification
                    is RolloutAdmissionAdvanceResult.NotAdmitted ->
                        return@advanceEnrollmentInventory WindowsCredentialReadinessResult
                            .NotAdmitted(admission.verification.nextPollAfterSeconds)
                    is RolloutAdmissionAdvanceResult.RetryAt ->
                        return@advanceEnrollmentInventory WindowsCredentialReadinessResult
                            .RetryAt(
                                instant = admission.instant,
                                code = admission.code,
                            )
                    is RolloutAdmissionAdvanceResult.Retryable ->
                        return@advanceEnrollmentInventory WindowsCredentialReadinessResult
                            .Retryable(
                                stage = admission.stage,
                                code = admission.code,
                            )
                    is RolloutAdmissionAdvanceResult.Failed ->
                        return@advanceEnrollmentInventory WindowsCredentialReadinessResult
                            .Failed(
                                stage = admission.stage,
                                code = admission.code,
                            )
                }
                val handoff = verification.enrollmentHandoff
                    ?: return@advanceEnrollmentInventory WindowsCredentialReadinessResult.Failed(
                        stage = "rollout_enrollment",
                        code = "HANDOFF_UNAVAILABLE",
                    )
                enrollment.advance(deviceId, handoff.handoffId).toReadinessResult()
            }

            is CredentialKeyInventory.PendingOnly -> {
                // The pending key must belong to this device. Enrollment is continued without a
                // handoff id because one is already under way.
                require(inventory.deviceId == deviceId)
                enrollment.advance(deviceId).toReadinessResult()
            }

            is CredentialKeyInventory.ActiveOnly -> {
                // A key whose state is not "active" throws here and ends as LOCAL_STATE_INVALID,
                // whereas advanceInventory reports CREDENTIAL_KEY_RECOVERY_REQUIRED for the same
                // inventory.
                require(
                    inventory.deviceId == deviceId &&
                        inventory.activeKey.state == "active",
                )
                WindowsCredentialReadinessResult.Active(
                    inventory.activeKey.keyId,
                )
            }

            is CredentialKeyInventory.ActiveAndPending ->
                WindowsCredentialReadinessResult.Failed(
                    stage = "credential_key_status",
                    code = "OUT_OF_SCOPE_KEY_STATE",
                )
        }

    /**
     * Dispatches on the key inventory for the delivery transition; only an ActiveOnly inventory
     * with an active key reaches the delivery state machine in advanceActive.
     */
    private suspend fun advanceInventory(
        deviceId: String,
        connectionId: String,
        localPolicy: JsonObject,
        localPolicyDigest: String,
        stored: WindowsManagedTransitionState,
        inventory: CredentialKeyInventory,
    ): WindowsManagedTransitionResult =
        when (inventory) {
            is CredentialKeyInventory.Absent -> {
                // With no key, no delivery transition can be in progress, so any saved state at
                // all throws.
                require(stored == WindowsManagedTransitionState())
                val admission = rolloutAdmission.advance(
                    RolloutAdmissionKind.ENROLLMENT,
                    deviceId,
                )
                // An enrollment NotAdmitted leaves the device on legacy delivery with an empty
                // connection list; the other non-admitted outcomes are mapped by
                // toTransitionResult.
                val verification = when (admission) {
                    is RolloutAdmissionAdvanceResult.Admitted -> admission.verification
                    is RolloutAdmissionAdvanceResult.NotAdmitted ->
                        return@advanceInventory WindowsManagedTransitionResult.Legacy(
                            emptyList(),
                        )
                    else -> return@advanceInventory admission.toTransitionResult()
                }
                val handoff = verification.enrollmentHandoff
                    ?: return@advanceInventory WindowsManagedTransitionResult.Failed(
                        stage = "rollout_enrollment",
                        code = "HANDOFF_UNAVAILABLE",
                    )
                enrollment.advance(deviceId, handoff.handoffId).toTransitionResult()
            }

            is CredentialKeyInventory.PendingOnly -> {
                // A pending enrollment likewise requires an empty stored transition state, since
                // transitions begin only after a key is active.
                require(
                    inventory.deviceId == deviceId &&
                        stored == WindowsManagedTransitionState(),
                )
                enrollment.advance(deviceId).toTransitionResult()
            }

            is CredentialKeyInventory.ActiveAndPending ->
                WindowsManagedTransitionResult.Failed(
                    stage = "credential_key_status",
                    code = "OUT_OF_SCOPE_KEY_STATE",
                )

            is CredentialKeyInventory.ActiveOnly -> {
                require(inventory.deviceId == deviceId)
                // An inactive key returns a recovery-required failure without reading or changing
                // the stored transition state.
                if (inventory.activeKey.state != "active") {
                    return@advanceInventory WindowsManagedTransitionResult.Failed(
                        stage = "credential_key_status",
                        code = "CREDENTIAL_KEY_RECOVERY_REQUIRED",
                    )
                }
                // The binding derived from the active key is the identity that every later step
                // compares against before it sends or stores anything.
                val binding = inventory.activeKey.binding()
                advanceActive(
                    binding = binding,
                    connectionId = connectionId,
                    localPolicy = localPolicy,
                    localPolicyDigest = localPolicyDigest,
                    stored = stored,
                )
            }
        }

    /**
     * Resumes from the stored state in a fixed priority: pending mutation, then rollback receipt,
     * then committed bundle, then prepared transition. Only an empty state fetches profiles and
     * starts fresh. For example, a state holding both prepared and a Commit intent (saved in
     * connectPreparedAndAdvance) resends the commit with its original idempotency key instead of
     * reconnecting the prepared bundle.
     */
    private suspend fun advanceActive(
        binding: ManagedProfilesBinding,
        connectionId: String,
        localPolicy: JsonObject,
        localPolicyDigest: String,
        stored: WindowsManagedTransitionState,
    ): WindowsManagedTransitionResult {
        // The pending intent must belong to the bound device; its full binding is checked again in
        // executePending.
        stored.pendingMutation?.let { pending ->
            require(pending.deviceId == binding.deviceId)
            return executePending(binding, localPolicy, pending)
        }
        // A receipt is stored only after the server rollback succeeded, so only the local
        // finalization is left to do.
        stored.rollbackReceipt?.let { receipt ->
            return finalizeRollback(binding, stored, receipt)
        }
        // A committed bundle id is stored only after the server commit succeeded, so only the
        // enforced local connect is left.
        stored.committedBundleId?.let {
            return finalizeEnforced(binding, connectionId, localPolicy, stored)
        }
        // A prepared transition resumes only for the same connection and policy digest; a
        // different one throws, becomes LOCAL_STATE_INVALID and leaves the stored state untouched.
        stored.prepared?.let { prepared ->
            require(
                prepared.connectionId == connectionId &&
                    prepared.localPolicyDigest == localPolicyDigest,
            )
            return connectPreparedAndAdvance(
                binding = binding,
                localPolicy = localPolicy,
                localPolicyDigest = localPolicyDigest,
                state = stored,
                prepared = prepared,
            )
        }

        // Fresh start: the server's current bundle decides whether to begin a transition.
        val response = fetchProfiles(binding)
        val bundle = when (response) {
            is ManagedProfilesResult.Success -> response.bundle
            else -> return response.failure(stage = "profiles_v2")
        }
        // The requested connection must be present and enabled in the bundle, otherwise the call
        // throws.
        require(
            bundle.connections.any {
                it.connectionId == connectionId && it.enabled
            },
        )
        // legacy_plaintext starts prepare admission. envelope_prepared with no locally stored
        // prepared transition needs reconciliation. envelope_enforced connects directly without
        // writing the store. Any other mode throws and ends as LOCAL_STATE_INVALID.
        return when (bundle.deliveryMode) {
            "legacy_plaintext" -> requestPrepareAdmission(
                binding = binding,
                connectionId = connectionId,
                localPolicy = localPolicy,
                localPolicyDigest = localPolicyDigest,
                previews = bundle.connections,
            )

            "envelope_prepared" ->
                WindowsManagedTransitionResult.Failed(
                    stage = "local_state",
                    code = "LOCAL_RECONCILIATION_REQUIRED",
                )

            "envelope_enforced" -> when (
                val connect = transitionBroker.connectManaged(
                    connectionId,
                    bundle.bundleJson(),
                    localPolicy,
                )
            ) {
                is CredentialBrokerResult.Success ->
                    WindowsManagedTransitionResult.Enforced(
                        connections = bundle.connections,
                    )

                else -> connect.failure(stage = "connect_managed")
            }

            else -> error("Managed delivery mode is invalid")
        }
    }

    /**
     * Asks rollout admission whether this device may PREPARE, and on admission records and sends a
     * prepare intent; the previews are returned unchanged on the legacy path.
     */
    private suspend fun requestPrepareAdmission(
        binding: ManagedProfilesBinding,
        connectionId: String,
        localPolicy: JsonObject,
        localPolicyDigest: String,
        previews: List<ManagedConnectionPreview>,
    ): WindowsManagedTransitionResult {
        return when (
            val admission = rolloutAdmission.advance(
                RolloutAdmissionKind.PREPARE,
                binding.deviceId,
            )
        ) {
            // Not admitted: stay on the legacy path; no pending delivery operation has been
            // stored yet.
            is RolloutAdmissionAdvanceResult.NotAdmitted ->
                WindowsManagedTransitionResult.Legacy(previews)

            is RolloutAdmissionAdvanceResult.Admitted -> {
                // The idempotency key is generated once and saved with the intent, so a later
                // advance that reloads the intent resends the prepare with the same key instead of
                // starting a second one.
                val pending = ManagedDeliveryMutationIntent.Prepare(
                    idempotencyKey = idGenerator.nextRequestId(),
                    deviceId = binding.deviceId,
                    binding = binding,
                    connectionId = connectionId,
                    localPolicyDigest = localPolicyDigest,
                )
                // Saving replaces the whole state, which is empty on this path, with just the
                // device id and the intent.
                store.save(
                    WindowsManagedTransitionState(
                        deviceId = binding.deviceId,
                        pendingMutation = pending,
                    ),
                )
                executePending(binding, localPolicy, pending)
            }

            else -> admission.toTransitionResult()
        }
    }

    /**
     * Sends a stored intent to the delivery API. A failed response returns early without touching
     * the store, so the intent stays pending and the next advance retries it. A successful
     * response is accepted only after the key binding is rechecked, and then the intent is
     * replaced by the next step's state.
     */
    private suspend fun executePending(
        binding: ManagedProfilesBinding,
        localPolicy: JsonObject,
        pending: ManagedDeliveryMutationIntent,
    ): WindowsManagedTransitionResult {
        val pendingBinding = when (pending) {
            is ManagedDeliveryMutationIntent.Prepare -> pending.binding
            is ManagedDeliveryMutationIntent.Commit -> pending.prepared.binding
            is ManagedDeliveryMutationIntent.Rollback -> pending.prepared.binding
        }
        // The intent must have been created under the binding of the current active key; after a
        // key change this throws and the intent is never resent.
        require(pendingBinding == binding)
        // Credentials are read at send time, not at the time the intent was created.
        val auth = CredentialDeviceAuth(binding.deviceId, credentials())
        when (pending) {
            is ManagedDeliveryMutationIntent.Prepare -> {
                val prepared = deliveryApi.prepare(
                    auth = auth,
                    idempotencyKey = pending.idempotencyKey,
                )
                val value = when (prepared) {
                    is ManagedDeliveryHttpResult.Success -> prepared.value
                    else -> return prepared.failure(stage = "managed_delivery_prepare")
                }
                // The active key binding is checked again before the response is stored as
                // the prepared transition.
                require(pending.binding == binding)
                requireActiveBindingStillCurrent(binding)
                // Records the server's transition id, bundle id and bundle digest together with
                // the connection and policy digest; connectPreparedAndAdvance later compares these
                // against the fetched bundle.
                val nextPrepared = ManagedPreparedTransition(
                    binding = binding,
                    transitionId = value.transitionId,
                    preparedBundleId = value.preparedBundleId,
                    preparedBundleDigest = value.preparedBundleDigest,
                    connectionId = pending.connectionId,
                    localPolicyDigest = pending.localPolicyDigest,
                )
                // The new state has no pendingMutation, which clears the Prepare intent; the empty
                // connection list returned below reflects that no bundle has been fetched yet, and
                // the next advance takes the prepared branch.
                store.save(
                    WindowsManagedTransitionState(
                        deviceId = binding.deviceId,
                        prepared = nextPrepared,
                    ),
                )
                return WindowsManagedTransitionResult.Prepared(emptyList())
            }

            is ManagedDeliveryMutationIntent.Commit -> {
                // Sends the prepared ids and digest so the server commits exactly the bundle that
                // was verified and connected locally.
                val commit = deliveryApi.commit(
                    auth = auth,
                    idempotencyKey = pending.idempotencyKey,
                    transitionId = pending.prepared.transitionId,
                    preparedBundleId = pending.prepared.preparedBundleId,
                    preparedBundleDigest = pending.prepared.preparedBundleDigest,
                )
                val value = when (commit) {
                    is ManagedDeliveryHttpResult.Success -> commit.value
                    else -> return commit.failure(stage = "managed_delivery_commit")
                }
                require(pending.prepared.binding == binding)
                requireActiveBindingStillCurrent(binding)
                // prepared is kept so finalizeEnforced can check the transition id, and
                // pendingMutation is dropped so the commit is not resent.
                val next = WindowsManagedTransitionState(
                    deviceId = binding.deviceId,
                    prepared = pending.prepared,
                    committedBundleId = value.committedBundleId,
                    committedBundleDigest = value.committedBundleDigest,
                )
                store.save(next)
                // Finalizes within the same call. If that fails, the committed state saved above
                // makes the next advance retry only the finalization.
                return finalizeEnforced(
                    binding = binding,
                    connectionId = pending.prepared.connectionId,
                    localPolicy = localPolicy,
                    state = next,
                )
            }

            is ManagedDeliveryMutationIntent.Rollback -> {
                // Rolls back the same prepared bundle that failed to connect, passing the stored
                // reason along.
                val rollback = deliveryApi.rollback(
                    auth = auth,
                    idempotencyKey = pending.idempotencyKey,
                    transitionId = pending.prepared.transitionId,
                    preparedBundleId = pending.prepared.preparedBundleId,
                    preparedBundleDigest = pending.prepared.preparedBundleDigest,
                    reason = pending.reason,
                )
                val value = when (rollback) {
                    is ManagedDeliveryHttpResult.Success -> rollback.value
                    else -> return rollback.failure(stage = "managed_delivery_rollback")
                }
                require(pending.prepared.binding == binding)
                requireActiveBindingStillCurrent(binding)
                // The receipt is saved before finalization, so a failed finalize resumes through
                // the receipt branch without calling the server rollback again.
                val next = WindowsManagedTransitionState(
                    deviceId = binding.deviceId,
                    prepared = pending.prepared,
                    rollbackReceipt = value.receipt,
                )
                store.save(next)
                return finalizeRollback(binding, next, value.receipt)
            }
        }
    }

    /**
     * Checks that the server's prepared bundle matches the stored transition in mode, bundle id,
     * payload digest and transition id, then connects it locally. A non-retryable connect
     * rejection rolls the transition back, while a successful connect asks for ENFORCE admission
     * and commits if admitted.
     */
    private suspend fun connectPreparedAndAdvance(
        binding: ManagedProfilesBinding,
        localPolicy: JsonObject,
        localPolicyDigest: String,
        state: WindowsManagedTransitionState,
        prepared: ManagedPreparedTransition,
    ): WindowsManagedTransitionResult {
        val response = fetchProfiles(binding)
        val bundle = when (response) {
            is ManagedProfilesResult.Success -> response.bundle
            else -> return response.failure(stage = "profiles_v2_prepared")
        }
        require(bundle.deliveryMode == "envelope_prepared")
        require(bundle.bundleId == prepared.preparedBundleId)
        require(bundle.bundlePayloadDigest(digest) == prepared.preparedBundleDigest)
        require(bundle.transitionId == prepared.transitionId)
        require(prepared.localPolicyDigest == localPolicyDigest)
        require(
            bundle.connections.any {
                it.connectionId == prepared.connectionId && it.enabled
            },
        )
        // Connecting the prepared bundle locally proves it works before any commit is requested.
        when (
            val connect = transitionBroker.connectManaged(
                prepared.connectionId,
                bundle.bundleJson(),
                localPolicy,
            )
        ) {
            is CredentialBrokerResult.Success -> Unit
            // Both Unavailable and a retryable rejection leave the stored state unchanged, so the
            // next advance repeats the fetch and connect.
            CredentialBrokerResult.Unavailable ->
                return WindowsManagedTransitionResult.Retryable(
                    stage = "connect_managed",
                    code = "LOCAL_AUTHORITY_UNAVAILABLE",
                )
            CredentialBrokerResult.InvalidResponse ->
                return WindowsManagedTransitionResult.Failed(
                    stage = "connect_managed",
                    code = "INVALID_RESPONSE",
                )
            is CredentialBrokerResult.Rejected -> {
                if (connect.retryable) {
                    return connect.failure(stage = "connect_managed")
                }
                // A new idempotency key is generated for the rollback, because it is a different
                // server mutation from the prepare.
                val pending = ManagedDeliveryMutationIntent.Rollback(
                    idempotencyKey = idGenerator.nextRequestId(),
                    deviceId = binding.deviceId,
                    prepared = prepared,
                    reason = "managed_connect_failed",
                )
                // Copying keeps prepared and adds the intent, so an interrupted rollback resumes
                // through the pending-mutation branch of advanceActive.
                val rollbackState = state.copy(pendingMutation = pending)
                store.save(rollbackState)
                return executePending(binding, localPolicy, pending)
            }
        }

        // NotAdmitted keeps the prepared state and reports Prepared with the bundle's connections;
        // each later advance repeats the fetch, the connect and the admission check until
        // enforcement is admitted.
        return when (
            val admission = rolloutAdmission.advance(
                RolloutAdmissionKind.ENFORCE,
                binding.deviceId,
            )
        ) {
            is RolloutAdmissionAdvanceResult.NotAdmitted ->
                WindowsManagedTransitionResult.Prepared(
                    connections = bundle.connections,
                )

            is RolloutAdmissionAdvanceResult.Admitted -> {
                val pending = ManagedDeliveryMutationIntent.Commit(
                    idempotencyKey = idGenerator.nextRequestId(),
                    deviceId = binding.deviceId,
                    prepared = prepared,
                )
                // Copying keeps prepared alongside the Commit intent; executePending reads the
                // prepared ids from the intent itself.
                val commitState = state.copy(pendingMutation = pending)
                store.save(commitState)
                executePending(binding, localPolicy, pending)
            }

            else -> admission.toTransitionResult()
        }
    }

    /**
     * Requires that the server now serves the committed bundle in envelope_enforced mode under the
     * original transition id, then connects it. A failure leaves the committed state in place, so
     * the next advance retries only this step.
     */
    private suspend fun finalizeEnforced(
        binding: ManagedProfilesBinding,
        connectionId: String,
        localPolicy: JsonObject,
        state: WindowsManagedTransitionState,
    ): WindowsManagedTransitionResult {
        val bundle = when (val response = fetchProfiles(binding)) {
            is ManagedProfilesResult.Success -> response.bundle
            else -> return response.failure(stage = "profiles_v2_enforced")
        }
        require(bundle.deliveryMode == "envelope_enforced")
        require(bundle.bundleId == state.committedBundleId)
        require(bundle.bundlePayloadDigest(digest) == state.committedBundleDigest)
        require(bundle.transitionId == state.prepared?.transitionId)
        require(
            bundle.connections.any {
                it.connectionId == connectionId && it.enabled
            },
        )
        return when (
            val connect = transitionBroker.connectManaged(
                connectionId,
                bundle.bundleJson(),
                localPolicy,
            )
        ) {
            is CredentialBrokerResult.Success -> {
                // Resetting to the empty state ends the transition; a later advance starts from a
                // fresh fetch and takes the envelope_enforced branch, which connects without
                // storing anything.
                store.save(WindowsManagedTransitionState())
                WindowsManagedTransitionResult.Enforced(
                    connections = bundle.connections,
                )
            }

            else -> connect.failure(stage = "connect_managed_enforced")
        }
    }

    /**
     * After a server rollback the bundle must be back in legacy_plaintext mode. The broker
     * finalizes locally with the profile keyset and the receipt, and its transition id must match
     * the stored one before the store is cleared.
     */
    private suspend fun finalizeRollback(
        binding: ManagedProfilesBinding,
        state: WindowsManagedTransitionState,
        receipt: JsonObject,
    ): WindowsManagedTransitionResult {
        val response = fetchProfiles(binding)
        // Any non-Success profiles result is returned as a failure, which keeps the receipt stored
        // for a retry.
        val bundle = (response as? ManagedProfilesResult.Success)?.bundle
            ?: return response.failure(stage = "profiles_v2_rollback")
        require(bundle.deliveryMode == "legacy_plaintext")
        return when (
            val finalize = transitionBroker.finalizeRollback(
                bundle.profileKeysetJson(),
                receipt,
            )
        ) {
            is CredentialBrokerResult.Success -> {
                require(finalize.value.transitionId == state.prepared?.transitionId)
                store.save(WindowsManagedTransitionState())
                WindowsManagedTransitionResult.RolledBack(
                    transitionId = finalize.value.transitionId,
                )
            }

            else -> finalize.failure(
                stage = "managed_delivery_finalize_rollback",
            )
        }
    }

    /**
     * Authenticates with the binding's device id and credentials read now, and passes the binding
     * so the profiles request is tied to the active key.
     */
    private suspend fun fetchProfiles(binding: ManagedProfilesBinding): ManagedProfilesResult =
        profilesApi.fetch(
            auth = CredentialDeviceAuth(
                deviceId = binding.deviceId,
                credentials = credentials(),
            ),
            binding = binding,
        )

    /**
     * Re-reads the key inventory after a successful server response. Anything other than a single
     * active key with the expected binding throws, so the response is never stored; the earlier
     * pending intent stays saved and fails its binding check on the next advance.
     */
    private suspend fun requireActiveBindingStillCurrent(
        expected: ManagedProfilesBinding,
    ) {
        val status = keyBroker.status() as? CredentialBrokerResult.Success
        // A failed status call or any inventory other than ActiveOnly throws here rather than
        // returning a result.
        val active = status?.value as? CredentialKeyInventory.ActiveOnly
            ?: error("Protected credential inventory changed")
        require(
            active.activeKey.state == "active" &&
                active.activeKey.binding() == expected,
        )
    }
}

/*
 * Converts results from the credential broker, enrollment, rollout admission, managed profiles and
 * managed delivery into the outcome types of a Windows managed transition and of a credential
 * readiness check. The failure mappers all follow one rule. A retryable rejection or an
 * unreachable backend becomes Retryable, tagged with the caller's stage. Malformed responses and
 * non-retryable rejections become Failed. Success variants must be branched on by the caller
 * before mapping, because error() throws IllegalStateException for them. The same applies to
 * rollout Admitted and NotAdmitted.
 */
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
