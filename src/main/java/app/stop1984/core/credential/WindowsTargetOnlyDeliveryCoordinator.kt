/*
 * Serializes delivery-advance and rollback-offer requests behind a shared orchestration mutex, so
 * the two entry points never run at the same time on one coordinator. Each entry point checks
 * operationsAllowed while holding the lock, then does its work. Blocked operations and unexpected
 * exceptions become a Failed result or null instead of being thrown. Coroutine cancellation is
 * rethrown so it still propagates. The rollback offer chains the active binding, the target
 * broker's status and the stored prepare intent, and stops with null when any step yields nothing.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.ipc.IpcV3ResponseData
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonObject

class WindowsTargetOnlyDeliveryCoordinator(
    private val rolloutAdmission: RolloutAdmissionAdvance,
    private val keyBroker: CredentialKeyBroker,
    private val prepareCoordinator: WindowsTargetOnlyPrepareCoordinator,
    private val intentStore: WindowsTargetOnlyPrepareIntentStore,
    private val profilesApi: TargetOnlyManagedProfilesApi,
    private val deliveryApi: TargetOnlyManagedDeliveryApi,
    private val targetBroker: ManagedTargetBroker,
    // credentials is a function, so each authentication attempt reads the session at call time
    // rather than at construction.
    private val credentials: () -> DeviceSessionCredentials,
    private val idGenerator: ManagedTransitionIdGenerator,
    private val digest: ManagedTransitionDigest,
    private val clock: () -> Instant,
    private val orchestrationMutex: WindowsTargetOnlyOrchestrationMutex,
    private val log: (String) -> Unit = {},
    private val operationsAllowed: () -> Boolean = { true },
) : WindowsTargetOnlyConnector {
    @Suppress("TooGenericExceptionCaught")
    suspend fun advance(deviceId: String): WindowsTargetOnlyDeliveryResult = orchestrationMutex.withLock {
        try {
            // The check runs after the lock is acquired, so a reset that began while this caller
            // waited for the mutex is still seen.
            if (!operationsAllowed()) {
                return@withLock WindowsTargetOnlyDeliveryResult.Failed(
                    "installation_reset",
                    "INSTALLATION_RESET_IN_PROGRESS",
                )
            }
            advanceLocked(deviceId)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            WindowsTargetOnlyDeliveryResult.Failed(
                "target_only",
                "LOCAL_STATE_INVALID",
            )
        }
    }

    /**
     * Returns a rollback offer built from the target-broker status of the active binding,
     * or null when operations are blocked, no binding is active or the status is unavailable.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun rollbackOffer(deviceId: String): WindowsTargetOnlyRollbackOffer? =
        orchestrationMutex.withLock {
            try {
                if (!operationsAllowed()) return@withLock null
                // Any activeBinding result that is not Active ends the offer with null.
                val binding = (activeBinding(deviceId) as? ActiveBindingResult.Active)?.binding
                    ?: return@withLock null
                // A broker result other than Success, or a null value, also yields no offer.
                val status = (targetBroker.status(binding) as? CredentialBrokerResult.Success)?.value
                    ?: return@withLock null
                val prepareIntent = intentStore.load()
                offerFor(binding, status, prepareIntent)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                null
            }
        }

    /*
     * Starts a managed target-only rollback on Windows by checking the caller's rollback offer against
     * live broker status and the stored prepare intent. All work runs under one orchestration mutex,
     * so checks, saving and advancing never interleave with other operations on the same mutex. The
     * order is fixed: installation gate, active binding, broker status, offer match, idle check,
     * device auth, then the rollback request is saved and advanced. Errors from the broker or from
     * state become retry or failure results rather than exceptions.
     */

    suspend fun requestRollback(
        offer: WindowsTargetOnlyRollbackOffer,
    ): WindowsTargetOnlyDeliveryResult = orchestrationMutex.withLock {
        try {
            if (!operationsAllowed()) {
                return@withLock rollbackFailure("INSTALLATION_RESET_IN_PROGRESS")
            }
            val deviceId = offer.binding.deviceId
            // The offer supplies only the device id; the binding used from here on comes from the
            // current active binding.
            val binding = when (val active = activeBinding(deviceId)) {
                is ActiveBindingResult.Active -> active.binding
                else -> return@withLock rollbackFailure("PREPARE_AUTHORITY_MISMATCH")
            }
            // Unavailable maps to a retry result, while rejected and malformed responses end in
            // failure.
            val status = when (val current = targetBroker.status(binding)) {
                is CredentialBrokerResult.Success -> current.value
                is CredentialBrokerResult.Rejected -> {
                    return@withLock deliveryFailure(current, stage = "rollback")
                }
                CredentialBrokerResult.Unavailable ->
                    return@withLock rollbackRetry("LOCAL_AUTHORITY_UNAVAILABLE")
                CredentialBrokerResult.InvalidResponse ->
                    return@withLock rollbackFailure("INVALID_RESPONSE")
            }
            val intent = intentStore.load()
            // The caller's offer must still match the current authority and stored intent.
            if (offerFor(binding, status, intent) != offer || intent == null) {
                return@withLock rollbackFailure("PREPARE_AUTHORITY_MISMATCH")
            }
            // A rollback is only started when the broker reports idle; otherwise the caller gets a
            // retry.
            if (!targetBroker.rollbackIdle()) {
                return@withLock rollbackRetry("MANAGED_ROLLBACK_REQUIRES_IDLE")
            }
            val auth = currentAuth(binding)
                ?: return@withLock rollbackRetry("DEVICE_SESSION_UNAVAILABLE")
            // intent.prepared is non-null here, because offerFor returns null when it is missing,
            // so the offer check above would have failed.
            val rollback = TargetOnlyManagedRollbackRequest.create(
                auth = auth,
                idempotencyKey = idGenerator.nextRequestId(),
                prepared = requireNotNull(intent.prepared),
                digest = digest,
            )
            val updated = intent.withRollback(
                TargetOnlyRollbackIntent(
                    request = rollback,
                    sourceAuthorityDigest = status.authorityDigest,
                ),
            )
            // The rollback is saved before connect evidence is cleared and before it is advanced;
            // on a write failure the in-memory state is left as it was.
            if (!saveRollbackState(updated)) {
                return@withLock rollbackFailure("LOCAL_STATE_WRITE_FAILED")
            }
            connectedEvidence = null
            advanceRollbackLocked(binding, status, updated)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            rollbackFailure("LOCAL_STATE_INVALID")
        }
    }

    // Rebuilds the only offer this state would allow, or null when the intent has no prepared
    // data, is bound elsewhere, already has a commit or rollback, lacks rollback authority, or the
    // broker is not in the prepared, legacy_plaintext state for this receipt.
    private fun offerFor(
        binding: ManagedProfilesBinding,
        status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        intent: TargetOnlyPrepareIntent?,
    ): WindowsTargetOnlyRollbackOffer? {
        val prepared = intent?.prepared ?: return null
        return prepared
            ?.takeIf {
                intent.binding == binding &&
                    intent.commitRequest == null &&
                    intent.rollback == null &&
                    intent.rollbackAuthority != null &&
                    status.authorityState == "prepared" &&
                    status.minimumDeliveryMode == "legacy_plaintext" &&
                    status.matchesPreparedReceipt(prepared) &&
                    clock() < it.expiresAt
            }
            ?.let {
                WindowsTargetOnlyRollbackOffer(
                    binding = binding,
                    transitionId = it.transitionId,
                    preparedBundleId = it.preparedBundleId,
                    preparedBundleDigest = it.preparedBundleDigest,
                )
            }
    }

    /*
     * Rolls back a prepared target-only delivery against the stored pending intent. The source
     * authority is checked first, and the target broker must be idle. If no receipt is stored yet, a
     * signed rollback receipt is requested and saved before the broker sees it. The broker then
     * accepts the rollback, and a fresh status read must confirm it before the stored intent and the
     * connected evidence are cleared. Every outcome becomes a Failed or Retryable result tagged
     * "rollback", or a RolledBack result.
     */

    private suspend fun advanceRollbackLocked(binding: ManagedProfilesBinding,

        source: IpcV3ResponseData.ManagedTargetAuthorityStatus, pending: TargetOnlyPrepareIntent): WindowsTargetOnlyDeliveryResult {
        // Each requireNotNull throws IllegalArgumentException if the pending intent lacks that
        // part, so callers must pass an intent that already carries its rollback data.
        val rollback = requireNotNull(pending.rollback)
        val prepared = requireNotNull(pending.prepared)
        val authority = requireNotNull(pending.rollbackAuthority)
        // The source digest must equal the recorded base only while the source is still prepared;
        // an already rolled_back source skips that comparison.
        val sourceStillPrepared = source.authorityState == "prepared"
        if (pending.binding != binding ||
            source.minimumDeliveryMode != "legacy_plaintext" ||
            source.authorityState !in setOf("prepared", "rolled_back") ||
            !source.matchesPreparedReceipt(prepared) ||
            (sourceStillPrepared &&
                source.authorityDigest != rollback.sourceAuthorityDigest)) {
            return rollbackFailure("PREPARE_AUTHORITY_MISMATCH")
        }
        // Checked before any network call, so a busy broker causes no rollback request.
        if (!targetBroker.rollbackIdle()) {
            return rollbackRetry("MANAGED_ROLLBACK_REQUIRES_IDLE")
        }
        val receipt = rollback.receipt ?: run {
            // Without a stored receipt, the rollback can only be requested while the source is still prepared.
            if (source.authorityState != "prepared") {
                return rollbackFailure("ROLLBACK_RECEIPT_MISSING")
            }
            when (
                val result = deliveryApi.rollbackExact(rollback.request)
            ) {
                is ManagedDeliveryHttpResult.Success -> result.value.receipt.also { signed ->
                    val advanced = pending.withRollback(rollback.copy(receipt = signed))
                    // The signed receipt is persisted before the broker accepts it, so a later
                    // retry takes the stored receipt and skips the request.
                    if (!saveRollbackState(advanced)) {
                        return rollbackFailure("LOCAL_STATE_WRITE_FAILED")
                    }
                }

                is ManagedDeliveryHttpResult.Rejected -> {
                    // An invalid transition past the prepared expiry leads to a
                    // reconciliation-only refresh instead of a failure.
                    if (result.code == "MANAGED_DELIVERY_TRANSITION_INVALID" &&
                        clock() >= prepared.expiresAt
                    ) {
                        return refreshLocked(
                            binding = binding,
                            source = source,
                            reconciliationOnly = true
                        )
                    }
                    // The server's retryable flag decides between Retryable and Failed, and the
                    // server's code is passed on unchanged.
                    return if (result.retryable) {
                        rollbackRetry(result.code)
                    } else {
                        rollbackFailure(result.code)
                    }
                }

                ManagedDeliveryHttpResult.Unreachable -> {
                    return rollbackRetry("CONTROL_PLANE_UNAVAILABLE")
                }

                ManagedDeliveryHttpResult.InvalidResponse ->
                    return rollbackFailure("INVALID_RESPONSE")
            }
        }
        // The requested base is the digest recorded at prepare time, not the current source
        // digest.
        val accepted = when (
            val result = targetBroker.acceptRollback(
                binding = binding,
                authority = authority,
                expectedSourceAuthorityDigest = rollback.sourceAuthorityDigest,
                receipt = receipt
            )
        ) {
            is CredentialBrokerResult.Success -> result.value
            is CredentialBrokerResult.Rejected ->
                return deliveryFailure(result, "rollback")
            CredentialBrokerResult.Unavailable ->
                return rollbackRetry("LOCAL_AUTHORITY_UNAVAILABLE")
            CredentialBrokerResult.InvalidResponse ->
                return rollbackFailure("INVALID_RESPONSE")
        }
        // The acceptance must report rolled_back and legacy_plaintext. Its bundle id, revision and
        // digest must match the source, and its source digest must equal the requested base (the
        // current source's digest while it is still prepared).
        if (accepted.operation != "rolled_back" ||
            accepted.authorityState != "rolled_back" ||
            accepted.sourceAuthorityDigest != rollback.sourceAuthorityDigest ||
            accepted.deliveryMode != "legacy_plaintext" ||
            accepted.minimumDeliveryMode != "legacy_plaintext" ||
            accepted.bundleId != source.bundleId ||
            accepted.bundleRevision != source.bundleRevision ||
            accepted.bundleDigest != source.bundleDigest) {
            return rollbackFailure("INVALID_RESPONSE")
        }
        return when (
            val result = targetBroker.status(binding)
        ) {
            is CredentialBrokerResult.Success -> {
                val current = result.value
                // A separate status read must show rolled_back with the accepted target digest
                // before anything local is cleared.
                if (current.authorityState == "rolled_back" &&
                    current.authorityDigest ==
                    accepted.targetAuthorityDigest &&
                    current.matchesPreparedReceipt(prepared)) {
                    // Saving null removes the pending intent; if that write fails,
                    // connectedEvidence stays as it was.
                    if (!saveRollbackState(null)) {
                        return rollbackFailure("LOCAL_STATE_WRITE_FAILED")
                    }
                    connectedEvidence = null
                    WindowsTargetOnlyDeliveryResult.RolledBack(current)
                } else {
                    rollbackFailure("PREPARE_AUTHORITY_MISMATCH")
                }
            }

            is CredentialBrokerResult.Rejected -> deliveryFailure(
                result,
                "rollback"
            )
            CredentialBrokerResult.Unavailable ->
                rollbackRetry("LOCAL_AUTHORITY_UNAVAILABLE")
            CredentialBrokerResult.InvalidResponse ->
                rollbackFailure("INVALID_RESPONSE")
        }
    }

    /**
     * runCatching turns any exception from the store into false, and callers report that as
     * LOCAL_STATE_WRITE_FAILED.
     */
    private fun saveRollbackState(intent: TargetOnlyPrepareIntent?): Boolean =
        runCatching {
            intentStore.save(intent)
        }.isSuccess

    private fun rollbackFailure(code: String) =
        WindowsTargetOnlyDeliveryResult.Failed("rollback", code)

    private fun rollbackRetry(code: String) =
        WindowsTargetOnlyDeliveryResult.Retryable("rollback", code)

    /*
     * Connects a device's managed profile to Windows target-only delivery, holding orchestrationMutex
     * for the whole call. Local gates run first: operationsAllowed and any pending rollback in the
     * stored intent. Then the active binding is resolved, the broker's authority status is probed and
     * each state is mapped to a legacy, retryable or failed result. A prepared authority must also
     * match the stored prepare intent and its unexpired receipt. After the profile is chosen by label,
     * the broker connect follows, and a still-prepared result records connectedEvidence before
     * advancing the handshake.
     */

    override suspend fun connect(
        deviceId: String,
        managedLabel: String?,
        localPolicy: JsonObject,
    ): WindowsTargetOnlyConnectResult = orchestrationMutex.withLock {
        // Every step sits inside this try, so an unexpected exception from the stores, the broker
        // or the helpers becomes Failed("LOCAL_STATE_INVALID") rather than escaping.
        try {
            if (!operationsAllowed()) return@withLock WindowsTargetOnlyConnectResult.Failed(
                "INSTALLATION_RESET_IN_PROGRESS",
            )
            // A stored rollback blocks connect before the broker is contacted; a null intent
            // counts as having no rollback.
            val rollback = intentStore.load()?.rollback
            if (rollback != null) return@withLock WindowsTargetOnlyConnectResult.Failed(
                "MANAGED_ROLLBACK_PENDING",
            )
        // Dormant, Retryable and Failed bindings end the call before any broker request; Dormant
        // allows the legacy path.
        val binding = when (val active = activeBinding(deviceId)) {
            is ActiveBindingResult.Active -> active.binding
            ActiveBindingResult.Dormant -> return@withLock WindowsTargetOnlyConnectResult.LegacyAllowed
            is ActiveBindingResult.Retryable -> return@withLock WindowsTargetOnlyConnectResult.Retryable(active.code)
            is ActiveBindingResult.Failed -> return@withLock WindowsTargetOnlyConnectResult.Failed(active.code)
        }

        // The status probe decides the path; only Success continues, with its value as status.
        val probe = targetBroker.status(binding)
        val status = when (probe) {
            is CredentialBrokerResult.Success -> probe.value
            is CredentialBrokerResult.Rejected -> return@withLock when (probe.code) {
                "MANAGED_TARGET_AUTHORITY_ABSENT" -> WindowsTargetOnlyConnectResult.LegacyAllowed
                else -> if (probe.retryable) {
                    WindowsTargetOnlyConnectResult.Retryable(probe.code)
                } else {
                    WindowsTargetOnlyConnectResult.Failed(probe.code)
                }
            }
            CredentialBrokerResult.Unavailable -> return@withLock WindowsTargetOnlyConnectResult.Retryable(
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return@withLock WindowsTargetOnlyConnectResult.Failed(
                "INVALID_RESPONSE",
            )
        }
        // Legacy or absent authority states fall back to legacy, and anything other than prepared
        // or enforced fails. An enforced state skips the prepare-intent checks below.
        if (status.authorityState in LEGACY_AUTHORITY_STATES || status.authorityState == "absent") {
            return@withLock WindowsTargetOnlyConnectResult.LegacyAllowed
        }
        if (status.authorityState !in setOf("prepared", "enforced")) {
            return@withLock WindowsTargetOnlyConnectResult.Failed(
                "MANAGED_TARGET_AUTHORITY_MISMATCH",
            )
        }
        if (status.authorityState == "prepared") {
            // The intent is loaded again. A load error here gives LOCAL_STATE_INVALID, and a null
            // intent gives PREPARE_INTENT_MISSING.
            val storedIntent = runCatching { intentStore.load() }.getOrElse {
                return@withLock WindowsTargetOnlyConnectResult.Failed("LOCAL_STATE_INVALID")
            } ?: return@withLock WindowsTargetOnlyConnectResult.Failed(
                "PREPARE_INTENT_MISSING",
            )
            val receipt = storedIntent.prepared
                ?: return@withLock WindowsTargetOnlyConnectResult.Failed("PREPARE_RECEIPT_MISSING")
            // The stored binding must equal the active one, and the broker status must match the
            // stored receipt.
            if (storedIntent.binding != binding || !status.matchesPreparedReceipt(receipt)) {
                return@withLock WindowsTargetOnlyConnectResult.Failed("PREPARE_AUTHORITY_MISMATCH")
            }
            // Expiry is inclusive: if clock() returns exactly receipt.expiresAt, the prepare
            // counts as expired.
            if (clock() >= receipt.expiresAt) {
                return@withLock WindowsTargetOnlyConnectResult.Failed("MANAGED_DELIVERY_PREPARE_EXPIRED")
            }
        }
        // This label check runs after the authority checks, so a blank label with legacy authority
        // still yields LegacyAllowed.
        if (managedLabel.isNullOrBlank()) {
            return@withLock WindowsTargetOnlyConnectResult.Failed("MANAGED_PROFILE_IDENTITY_MISSING")
        }
        // singleOrNull means both zero matches and two or more matches fail with the same code.
        val profile = status.profiles.singleOrNull { it.managedLabel == managedLabel }
            ?: return@withLock WindowsTargetOnlyConnectResult.Failed("MANAGED_ENGINE_NOT_AVAILABLE")
        // The connect request sends the authorityDigest from the probe, tying it to the status
        // that was just checked.
        val connected = when (
            val result = targetBroker.connect(
                binding,
                status.authorityDigest,
                profile.profileId,
                localPolicy,
            )
        ) {
            is CredentialBrokerResult.Success -> result.value
            is CredentialBrokerResult.Rejected -> return@withLock if (result.retryable) {
                WindowsTargetOnlyConnectResult.Retryable(result.code)
            } else {
                WindowsTargetOnlyConnectResult.Failed(result.code)
            }
            CredentialBrokerResult.Unavailable -> return@withLock WindowsTargetOnlyConnectResult.Retryable(
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return@withLock WindowsTargetOnlyConnectResult.Failed(
                "INVALID_RESPONSE",
            )
        }.status
        // The connect response's authority is checked against the probe before any state changes.
        // Anything thrown here is caught below.
        requireSameAuthority(status, connected)
        // Evidence is stored before advancePreparedLocked runs, so it stays set even if advancing
        // throws.
        val outcome = if (connected.authorityState != "prepared") {
            null
        } else {
            connectedEvidence = PreparedConnectEvidence.from(
                binding,
                connected,
                profile.profileId,
            )
            advancePreparedLocked(binding, connected)
        }
            WindowsTargetOnlyConnectResult.Connected(connected, outcome)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            WindowsTargetOnlyConnectResult.Failed("LOCAL_STATE_INVALID")
        }
    }

    /*
     * Advances one device's target-only credential delivery by reconciling a locally stored prepare
     * intent with the authority status reported by the managed target broker. advanceLocked resolves
     * the active binding, loads the intent, queries the status and dispatches to the prepare, rollback
     * or refresh helpers. connectedEvidence is state kept across calls and is dropped whenever the
     * authority reports rolled_back, recovered or enforced.
     */

    // Reads the active binding and the managed target authority status, then
    // routes to the matching prepare, rollback or refresh path.
    private suspend fun advanceLocked(deviceId: String): WindowsTargetOnlyDeliveryResult {
        val active = activeBinding(deviceId)
        val binding = when (active) {
            ActiveBindingResult.Dormant ->
                return WindowsTargetOnlyDeliveryResult.Dormant
            is ActiveBindingResult.Retryable ->
                return WindowsTargetOnlyDeliveryResult.Retryable("credential_key_status", active.code)
            is ActiveBindingResult.Failed ->
                return WindowsTargetOnlyDeliveryResult.Failed("credential_key_status", active.code)
            is ActiveBindingResult.Active -> active.binding
        }

        val pending = intentStore.load()
        // A Rejected status still allows a fresh prepare when the authority is absent and no
        // rollback is pending; any other rejection becomes a delivery failure.
        val status = when (val current = targetBroker.status(binding)) {
            is CredentialBrokerResult.Success -> current.value
            is CredentialBrokerResult.Rejected ->
                return if (
                    current.code == "MANAGED_TARGET_AUTHORITY_ABSENT" &&
                    pending?.rollback == null
                ) {
                    prepareAndStageLocked(binding)
                } else {
                    deliveryFailure(current, "authority_status")
                }
            CredentialBrokerResult.Unavailable ->
                return WindowsTargetOnlyDeliveryResult.Retryable(
                    "authority_status",
                    "LOCAL_AUTHORITY_UNAVAILABLE"
                )
            CredentialBrokerResult.InvalidResponse ->
                return WindowsTargetOnlyDeliveryResult.Failed("authority_status", "INVALID_RESPONSE")
        }
        // A pending rollback overrides the reported authority state, so an unfinished rollback is
        // always driven before any new prepare or refresh.
        if (pending?.rollback != null) {
            return advanceRollbackLocked(binding, status, pending)
        }
        return when (status.authorityState) {
            "absent" -> prepareAndStageLocked(binding)
            "prepared" -> advancePreparedLocked(binding, status)
            "rolled_back" -> {
                connectedEvidence = null
                // The stored intent is cleared only when its prepared receipt matches the
                // rolled-back status; a mismatched intent is kept, and preparation restarts from
                // the recovered authority.
                val receipt = pending?.prepared?.takeIf { status.matchesPreparedReceipt(it) }
                if (receipt != null) {
                    intentStore.save(null)
                }
                prepareAndStageLocked(binding, recoveredAuthority = status)
            }
            "recovered" -> {
                connectedEvidence = null
                prepareAndStageLocked(binding, recoveredAuthority = status)
            }
            "enforced" -> {
                connectedEvidence = null
                // The intent is cleared before refreshing; if the write throws, the refresh is
                // skipped and the result reports a local state write failure.
                runCatching { intentStore.save(null) }.onFailure {
                    return WindowsTargetOnlyDeliveryResult.Failed(
                        "prepare_store",
                        "LOCAL_STATE_WRITE_FAILED"
                    )
                }
                refreshLocked(binding, status)
            }
            else ->
                WindowsTargetOnlyDeliveryResult.Failed("authority_status", "INVALID_RESPONSE")
        }
    }

    /*
     * Runs one delivery step for a Windows target-only binding. It checks for a stored prepare intent
     * and asks rollout admission for PREPARE only when none is pending. It then advances the prepare
     * coordinator and reads the target broker's authority status to settle the outcome. Every
     * admission, prepare and broker result is mapped into a WindowsTargetOnlyDeliveryResult with a
     * stage and code. The only mutable state is the cached digest of an authority already seen as
     * absent and reconciled.
     */

    private suspend fun prepareAndStageLocked(
        binding: ManagedProfilesBinding,
        recoveredAuthority: IpcV3ResponseData.ManagedTargetAuthorityStatus? = null,
    ): WindowsTargetOnlyDeliveryResult {
        // A store read that throws becomes a LOCAL_STATE_INVALID failure instead of propagating. A
        // null result means no prepare is pending.
        val pendingBeforeAdmission = runCatching { intentStore.load() }
            .getOrElse {
                return WindowsTargetOnlyDeliveryResult.Failed(
                    stage = "prepare_store",
                    code = "LOCAL_STATE_INVALID",
                )
            }
        // Admission is consulted only when nothing is pending, so an interrupted prepare resumes
        // without being admitted a second time.
        if (pendingBeforeAdmission == null) {
            when (
                val admission = rolloutAdmission.advance(
                    requestedKind = RolloutAdmissionKind.PREPARE,
                    deviceId = binding.deviceId,
                )
            ) {
                is RolloutAdmissionAdvanceResult.Admitted -> Unit
                is RolloutAdmissionAdvanceResult.NotAdmitted -> return if (recoveredAuthority != null) {
                    // A live status was already read, so the absent-authority refresh is skipped.
                    admission.waiting(clock())
                } else {
                    // With no recovered status, the daemon is read in reconciliation-only mode and
                    // may reuse the cached digest.
                    val reconciled = refreshAbsentLocked(
                        binding = binding,
                        reconciliationOnly = true,
                        allowCached = true,
                    )
                    // Only Reconciled becomes the admission's waiting result. Changed authority,
                    // retries and failures are returned unchanged.
                    if (reconciled is WindowsTargetOnlyDeliveryResult.Reconciled) {
                        admission.waiting(clock())
                    } else {
                        reconciled
                    }
                }
                is RolloutAdmissionAdvanceResult.RetryAt -> return WindowsTargetOnlyDeliveryResult.RetryAt(
                    instant = admission.instant,
                    stage = "prepare_admission",
                    code = admission.code,
                )
                is RolloutAdmissionAdvanceResult.Retryable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                    stage = admission.stage,
                    code = admission.code,
                )
                is RolloutAdmissionAdvanceResult.Failed -> return WindowsTargetOnlyDeliveryResult.Failed(
                    stage = admission.stage,
                    code = admission.code,
                )
            }
        }
        // Reached either after admission or with an intent already pending.
        val prepared = prepareCoordinator.advanceLocked(binding)
        if (prepared == WindowsTargetOnlyPrepareResult.NeedsReconciliation) {
            // The stored request may have been prepared without a response; the daemon's
            // status decides whether it can be retired.
            val pending = intentStore.load()
                ?: return WindowsTargetOnlyDeliveryResult.Failed(
                    stage = "prepare_store",
                    code = "PREPARE_INTENT_MISSING",
                )
            // The pending intent may be retired only if it belongs to this same binding and has no
            // commit request attached.
            if (pending.binding != binding || pending.commitRequest != null) {
                return WindowsTargetOnlyDeliveryResult.Failed(
                    stage = "prepare_store",
                    code = "PREPARE_AUTHORITY_MISMATCH",
                )
            }
            val reconciled = refreshAbsentLocked(
                binding = binding,
                reconciliationOnly = true,
            )
            // The stored request is retired only when the daemon confirms the absent authority.
            // Otherwise its result is returned and the intent stays stored.
            return if (reconciled is WindowsTargetOnlyDeliveryResult.Reconciled) {
                retireReconciledPrepare(pending)
            } else {
                reconciled
            }
        }
        // Both Retryable and RetrySoon become retryable, with RetrySoon reported under stage
        // "prepare". Enforced means the work was already in place, so it is reported as
        // idempotent.
        if (prepared !is WindowsTargetOnlyPrepareResult.Prepared) {
            return when (prepared) {
                is WindowsTargetOnlyPrepareResult.Retryable -> WindowsTargetOnlyDeliveryResult.Retryable(
                    stage = prepared.stage,
                    code = prepared.code,
                )

                is WindowsTargetOnlyPrepareResult.RetrySoon -> WindowsTargetOnlyDeliveryResult.Retryable(
                    stage = "prepare",
                    code = prepared.code,
                )

                is WindowsTargetOnlyPrepareResult.Failed -> WindowsTargetOnlyDeliveryResult.Failed(
                    stage = prepared.stage,
                    code = prepared.code,
                )

                is WindowsTargetOnlyPrepareResult.Enforced -> WindowsTargetOnlyDeliveryResult.Enforced(
                    status = prepared.status,
                    operation = "idempotent",
                )

                // Unreachable, because NeedsReconciliation returned earlier.
                WindowsTargetOnlyPrepareResult.NeedsReconciliation -> error("handled above")
            }
        }
        // A Prepared result is expected to leave an intent in the store. Its absence is treated as
        // a failure.
        val intent = intentStore.load() ?: return WindowsTargetOnlyDeliveryResult.Failed(
            stage = "prepare_store",
            code = "PREPARE_INTENT_MISSING",
        )
        // A status the caller already recovered is refreshed directly. Otherwise the broker is
        // read again and must still report absent authority.
        val afterPrepare = recoveredAuthority?.let { refreshLocked(binding, it) }
            ?: refreshAbsentLocked(
                binding = binding,
            )
        // The intent is retired only after reconciliation and once the receipt has been expired
        // for at least 60 seconds. For example, with expiresAt T, a check at T+30s returns
        // Reconciled and keeps the intent, while a check at T+60s retires it.
        if (afterPrepare is WindowsTargetOnlyDeliveryResult.Reconciled &&
            clock() >= prepared.receipt.expiresAt + 60.toDuration(DurationUnit.SECONDS)
        ) {
            return retireReconciledPrepare(intent)
        }
        return afterPrepare
    }

    private suspend fun refreshAbsentLocked(
        binding: ManagedProfilesBinding,
        reconciliationOnly: Boolean = false,
        allowCached: Boolean = false,
    ): WindowsTargetOnlyDeliveryResult {
        // A Rejected result is mapped by deliveryFailure, Unavailable becomes retryable and
        // InvalidResponse becomes a hard failure.
        val status = when (val read = targetBroker.status(binding)) {
            is CredentialBrokerResult.Rejected -> return deliveryFailure(read, "authority_status")
            CredentialBrokerResult.Unavailable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                stage = "authority_status",
                code = "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return WindowsTargetOnlyDeliveryResult.Failed(
                stage = "authority_status",
                code = "INVALID_RESPONSE",
            )
            is CredentialBrokerResult.Success -> read.value
        }
        // Anything other than absent authority with a legacy_plaintext minimum counts as changed.
        // This is retryable so a later attempt reads again.
        if (status.authorityState != "absent" || status.minimumDeliveryMode != "legacy_plaintext") {
            return WindowsTargetOnlyDeliveryResult.Retryable(
                stage = "authority_status",
                code = "LOCAL_AUTHORITY_CHANGED",
            )
        }
        if (allowCached && reconciledAbsentAuthorityDigest == status.authorityDigest) {
            return WindowsTargetOnlyDeliveryResult.Reconciled(status)
        }
        // Passes this fresh read as the source, so refreshLocked works from the status just
        // checked.
        return refreshLocked(
            binding = binding,
            source = status,
            reconciliationOnly = reconciliationOnly,
        )
    }

    /*
     * Moves a Windows target-only managed delivery from a stored prepare intent through rollout
     * admission to an exact commit, and turns each outcome into a result that means fail, retry now or
     * retry at an instant. advancePreparedLocked loads the persisted intent and checks it against the
     * binding and the authority status. It hands off to refreshLocked when connect evidence is missing
     * or the receipt has expired; otherwise it asks for ENFORCE admission, then builds or reuses a
     * commit request and sends it. retireReconciledPrepare clears the stored intent only when it still
     * equals the caller's copy. connectedEvidence is the in-memory state both paths rely on.
     */

    // Clears the stored prepare only while it is still the expected, never-committed one.
    private fun retireReconciledPrepare(intent: TargetOnlyPrepareIntent): WindowsTargetOnlyDeliveryResult {
        // Any Throwable from the store is turned into a LOCAL_STATE_INVALID result instead of
        // propagating.
        val current = try {
            intentStore.load()
        } catch (_: Throwable) {
            return WindowsTargetOnlyDeliveryResult.Failed(
                stage = "prepare_store",
                code = "LOCAL_STATE_INVALID",
            )
        }
        // All five checks must pass; a stored commitRequest blocks retiring because, being
        // persisted before sending, it may already have reached the server.
        if (
            current == null ||
            current.binding != intent.binding ||
            current.prepared != intent.prepared ||
            current.request.requestDigest != intent.request.requestDigest ||
            current.request.idempotencyKey != intent.request.idempotencyKey ||
            current.commitRequest != null
        ) {
            return WindowsTargetOnlyDeliveryResult.Failed(
                stage = "prepare_store",
                code = "PREPARE_AUTHORITY_MISMATCH",
            )
        }
        try {
            intentStore.save(null)
        } catch (_: Throwable) {
            return WindowsTargetOnlyDeliveryResult.Failed(
                stage = "prepare_store",
                code = "LOCAL_STATE_WRITE_FAILED",
            )
        }
        log("expired never-staged prepare reconciled with signed legacy authority")
        // A successful clear is still reported as Retryable, not as success, so the caller runs
        // another pass.
        return WindowsTargetOnlyDeliveryResult.Retryable(
            stage = "prepare",
            code = "EXPIRED_NEVER_STAGED_PREPARE",
        )
    }

    private suspend fun advancePreparedLocked(
        binding: ManagedProfilesBinding,
        status: IpcV3ResponseData.ManagedTargetAuthorityStatus,
    ): WindowsTargetOnlyDeliveryResult {
        // An absent intent (PREPARE_INTENT_MISSING) is reported apart from an unreadable one
        // (LOCAL_STATE_INVALID).
        val intent = try {
            intentStore.load()
                ?: return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "PREPARE_INTENT_MISSING")
        } catch (_: Throwable) {
            return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "LOCAL_STATE_INVALID")
        }
        val receipt = intent.prepared
            ?: return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "PREPARE_RECEIPT_MISSING")
        // Both the local binding and the server-reported status must agree with the stored receipt
        // before anything is sent.
        if (intent.binding != binding || !status.matchesPreparedReceipt(receipt)) {
            return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "PREPARE_AUTHORITY_MISMATCH")
        }
        // Without matching connect evidence, or once the receipt has expired, fall back to a refresh.
        val evidence = connectedEvidence
        if (
            evidence?.matches(binding, status) != true ||
            clock() >= receipt.expiresAt
        ) {
            // Dropping the evidence means later calls also refresh until new evidence matches.
            connectedEvidence = null
            return refreshLocked(binding, status)
        }
        // Every admission outcome except Admitted ends the call; a RetryAt is capped at the
        // receipt expiry, so admission at 10:05 with a receipt expiring at 10:03 yields RetryAt
        // 10:03.
        when (val admission = rolloutAdmission.advance(RolloutAdmissionKind.ENFORCE, binding.deviceId)) {
            is RolloutAdmissionAdvanceResult.NotAdmitted -> {
                return admission.waitingWithin(clock(), receipt.expiresAt)
            }
            is RolloutAdmissionAdvanceResult.RetryAt -> {
                return WindowsTargetOnlyDeliveryResult.RetryAt(
                    minOf(admission.instant, receipt.expiresAt),
                    "enforce_admission",
                    admission.code,
                )
            }
            is RolloutAdmissionAdvanceResult.Retryable -> {
                return WindowsTargetOnlyDeliveryResult.Retryable(admission.stage, admission.code)
            }
            is RolloutAdmissionAdvanceResult.Failed -> {
                return WindowsTargetOnlyDeliveryResult.Failed(admission.stage, admission.code)
            }
            is RolloutAdmissionAdvanceResult.Admitted -> Unit
        }
        // Expiry is checked again because time may have passed while admission ran.
        if (clock() >= receipt.expiresAt) {
            connectedEvidence = null
            return WindowsTargetOnlyDeliveryResult.Failed("commit", "PREPARE_RECEIPT_EXPIRED")
        }
        // No current device session is treated as temporary, so the caller retries.
        val auth = currentAuth(binding)
            ?: return WindowsTargetOnlyDeliveryResult.Retryable("commit", "DEVICE_SESSION_UNAVAILABLE")
        // A new commit request is persisted before it is sent, so a retry reuses it.
        val commitRequest = intent.commitRequest ?: TargetOnlyManagedCommitRequest.create(
            auth = auth,
            idempotencyKey = idGenerator.nextRequestId(),
            prepared = receipt,
            digest = digest,
        ).also { request ->
            try {
                intentStore.save(intent.withCommitRequest(request))
            } catch (_: Throwable) {
                return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "LOCAL_STATE_WRITE_FAILED")
            }
        }
        // Only a successful commit goes on to refreshLocked; all other outcomes end here.
        return when (val committed = deliveryApi.commitExact(commitRequest)) {
            is ManagedDeliveryHttpResult.Success -> refreshLocked(binding, status)
            is ManagedDeliveryHttpResult.Rejected -> {
                // When the session is rejected and the stored request was signed with different
                // auth, the request is dropped so the next pass builds one with the current
                // session; if the auth already matches, the rejection is mapped like any other
                // code.
                if (
                    committed.code == "INVALID_DEVICE_SESSION" &&
                    !commitRequest.hasExactDeviceAuth(auth)
                ) {
                    try {
                        intentStore.save(intent.withoutCommitRequest())
                    } catch (_: Throwable) {
                        return WindowsTargetOnlyDeliveryResult.Failed("prepare_store", "LOCAL_STATE_WRITE_FAILED")
                    }
                    log("pending intent carried a superseded device session")
                    return WindowsTargetOnlyDeliveryResult.Retryable("commit", "SUPERSEDED_DEVICE_SESSION")
                }
                if (committed.retryable) {
                    WindowsTargetOnlyDeliveryResult.Retryable("commit", committed.code)
                } else {
                    WindowsTargetOnlyDeliveryResult.Failed("commit", committed.code)
                }
            }
            // An unreachable control plane is retryable, but a response that cannot be read is
            // final.
            ManagedDeliveryHttpResult.Unreachable ->
                WindowsTargetOnlyDeliveryResult.Retryable("commit", "CONTROL_PLANE_UNAVAILABLE")
            ManagedDeliveryHttpResult.InvalidResponse ->
                WindowsTargetOnlyDeliveryResult.Failed("commit", "INVALID_RESPONSE")
        }
    }

    /*
     * Delivers a managed target authority on Windows by fetching the profile response from the control
     * plane, choosing the transition that the current local authority state allows, having the target
     * broker accept it, and then reading back the local authority status. Each stage returns early
     * with a result tagged "profiles_v2", "bundle_accept" or "authority_status", split into retryable
     * and failed outcomes. The final authority state chooses the result and drives side effects: the
     * persisted prepare intent gains a rollback authority while prepared, and is cleared together with
     * connectedEvidence once a terminal state is reached. activeBinding turns the key broker's
     * inventory into an active binding, a dormant state or an error.
     */
    /**
     * The stages always run in the same order: fetch, classify, accept, re-read status. The first
     * failing stage decides the result, so later brokers are not contacted after an earlier
     * failure.
     */
    private suspend fun refreshLocked(
        binding: ManagedProfilesBinding,
        source: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        reconciliationOnly: Boolean = false,
    ): WindowsTargetOnlyDeliveryResult {
        // currentAuth yields null when the credentials lambda or the auth constructor throws, and
        // that is reported as retryable rather than failed.
        val auth = currentAuth(binding) ?: return WindowsTargetOnlyDeliveryResult.Retryable(
            "profiles_v2",
            "DEVICE_SESSION_UNAVAILABLE",
        )
        val fetched = when (val response = profilesApi.fetch(auth, binding)) {
            is TargetOnlyProfilesResult.Success -> response.response
            TargetOnlyProfilesResult.Unreachable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                "profiles_v2",
                "CONTROL_PLANE_UNAVAILABLE",
            )
            is TargetOnlyProfilesResult.Rejected -> return if (response.retryable) {
                WindowsTargetOnlyDeliveryResult.Retryable("profiles_v2", response.code)
            } else {
                WindowsTargetOnlyDeliveryResult.Failed("profiles_v2", response.code)
            }
            TargetOnlyProfilesResult.InvalidResponse -> return WindowsTargetOnlyDeliveryResult.Failed(
                "profiles_v2",
                "INVALID_RESPONSE",
            )
        }
        // With reconciliationOnly true, only a legacy_plaintext response may continue; for
        // example, envelope_enforced fails here before classification or any broker call.
        if (reconciliationOnly && fetched.deliveryMode != "legacy_plaintext") {
            return WindowsTargetOnlyDeliveryResult.Failed(
                "profiles_v2",
                "MANAGED_RECONCILIATION_REQUIRED",
            )
        }
        // A null result means this pairing of server delivery mode and local authority state has
        // no allowed transition.
        val operation = classifyOperation(source, fetched)
            ?: return WindowsTargetOnlyDeliveryResult.Failed(
                "profiles_v2",
                "MANAGED_DELIVERY_TRANSITION_INVALID",
            )
        // The source digest sent with the fetched response is checked again below against what the
        // broker echoes back.
        val accepted = when (
            val response = targetBroker.acceptOnline(
                binding = binding,
                operation = operation,
                accountSubject = fetched.accountSubject,
                expectedSourceAuthorityDigest = source.authorityDigest,
                context = fetched.context,
                responseJcs = fetched.responseJcs,
            )
        ) {
            is CredentialBrokerResult.Success -> response.value
            is CredentialBrokerResult.Rejected -> return if (response.retryable) {
                WindowsTargetOnlyDeliveryResult.Retryable("bundle_accept", response.code)
            } else {
                WindowsTargetOnlyDeliveryResult.Failed("bundle_accept", response.code)
            }
            CredentialBrokerResult.Unavailable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                "bundle_accept",
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return WindowsTargetOnlyDeliveryResult.Failed(
                "bundle_accept",
                "INVALID_RESPONSE",
            )
        }
        // A mismatch throws IllegalArgumentException out of this suspend function instead of
        // producing a delivery result.
        require(accepted.sourceAuthorityDigest == source.authorityDigest)
        // Status is read again after acceptance so the result reflects the authority as it now
        // stands; Rejected is handed to deliveryFailure under the "authority_status" stage.
        val status = when (val statusResult = targetBroker.status(binding)) {
            is CredentialBrokerResult.Success -> statusResult.value
            is CredentialBrokerResult.Rejected -> return deliveryFailure(
                statusResult,
                "authority_status",
            )
            CredentialBrokerResult.Unavailable -> return WindowsTargetOnlyDeliveryResult.Retryable(
                "authority_status",
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
            CredentialBrokerResult.InvalidResponse -> return WindowsTargetOnlyDeliveryResult.Failed(
                "authority_status",
                "INVALID_RESPONSE",
            )
        }
        // The status read back must describe the authority that acceptance produced, otherwise
        // require throws.
        require(status.authorityDigest == accepted.targetAuthorityDigest)
        return when (status.authorityState) {
            "absent" -> {
                // An absent authority is valid only after a "reconciled" operation; any other
                // operation that ends absent is treated as an invalid response.
                if (accepted.operation == "reconciled") {
                    reconciledAbsentAuthorityDigest = status.authorityDigest
                    WindowsTargetOnlyDeliveryResult.Reconciled(status)
                } else {
                    WindowsTargetOnlyDeliveryResult.Failed("bundle_accept", "INVALID_RESPONSE")
                }
            }

            "prepared" -> {
                // The profile's account subject and keyset are kept as the rollback authority, but
                // only when a pending intent exists for this same binding, has a prepared receipt
                // that the status matches, and has no rollback yet.
                val accountSubject = fetched.accountSubject
                val rollbackKeyset = fetched.profileKeyset
                val pending = intentStore.load()
                val receipt = pending?.prepared
                if (pending != null &&
                    accountSubject != null &&
                    rollbackKeyset != null &&
                    receipt != null &&
                    pending.binding == binding &&
                    pending.rollback == null &&
                    status.matchesPreparedReceipt(receipt)
                ) {
                    val authority = TargetOnlyRollbackAuthority(accountSubject, rollbackKeyset)
                    // Saving only when the authority differs keeps repeated refreshes from
                    // rewriting an identical intent.
                    if (pending.rollbackAuthority != authority) {
                        intentStore.save(pending.withRollbackAuthority(authority))
                    }
                }
                // Prepared is returned whether or not the intent was updated.
                WindowsTargetOnlyDeliveryResult.Prepared(status)
            }

            "enforced" -> {
                // Terminal states clear the stored evidence and persist a null intent, so a later
                // refresh starts without a pending prepare.
                connectedEvidence = null
                intentStore.save(null)
                WindowsTargetOnlyDeliveryResult.Enforced(status, accepted.operation)
            }

            "rolled_back" -> {
                connectedEvidence = null
                intentStore.save(null)
                WindowsTargetOnlyDeliveryResult.RolledBack(status)
            }

            "recovered" -> {
                connectedEvidence = null
                intentStore.save(null)
                WindowsTargetOnlyDeliveryResult.Recovered(status)
            }

            else -> WindowsTargetOnlyDeliveryResult.Failed("bundle_accept", "INVALID_RESPONSE")
        }
    }

    /**
     * Absent or pending-only inventories count as dormant. Wherever an active key exists, it must
     * belong to deviceId and be in state "active", otherwise the binding is rejected.
     */
    private suspend fun activeBinding(deviceId: String): ActiveBindingResult {
        return when (val result = keyBroker.status()) {
            is CredentialBrokerResult.Success -> when (val inventory = result.value) {
                is IpcV3ResponseData.CredentialKeyInventory.Absent,
                is IpcV3ResponseData.CredentialKeyInventory.PendingOnly -> ActiveBindingResult.Dormant

                is IpcV3ResponseData.CredentialKeyInventory.ActiveOnly -> {
                    val key = inventory.activeKey.takeIf {
                        it.deviceId == deviceId && it.state == "active"
                    } ?: return ActiveBindingResult.Failed(
                        "CREDENTIAL_KEY_BINDING_INVALID",
                    )
                    ActiveBindingResult.Active(binding(key))
                }

                is IpcV3ResponseData.CredentialKeyInventory.ActiveAndPending -> {
                    val key = inventory.activeKey.takeIf {
                        it.deviceId == deviceId && it.state == "active"
                    } ?: return ActiveBindingResult.Failed(
                        "CREDENTIAL_KEY_BINDING_INVALID",
                    )
                    ActiveBindingResult.Active(binding(key))
                }
            }

            is CredentialBrokerResult.Rejected -> if (result.retryable) {
                ActiveBindingResult.Retryable(result.code)
            } else {
                ActiveBindingResult.Failed(result.code)
            }

            CredentialBrokerResult.Unavailable -> ActiveBindingResult.Retryable("LOCAL_AUTHORITY_UNAVAILABLE")
            CredentialBrokerResult.InvalidResponse -> ActiveBindingResult.Failed("INVALID_RESPONSE")
        }
    }

    /**
     * runCatching turns any exception, including one from credentials(), into null.
     */
    private fun currentAuth(binding: ManagedProfilesBinding): CredentialDeviceAuth? =
        runCatching { CredentialDeviceAuth(binding.deviceId, credentials()) }.getOrNull()

    /**
     * The checks run top to bottom and the first match wins, so the digest-equal "repackaged" case
     * must come before the general "refreshed" case.
     */
    private fun classifyOperation(
        source: IpcV3ResponseData.ManagedTargetAuthorityStatus,
        response: TargetOnlyProfilesResponse,
    ): String? = when {
        // Example: an envelope_prepared response over a rolled_back source gives "prepared". Over
        // an enforced source nothing matches and the result is null.
        response.deliveryMode == "envelope_prepared" &&
            source.authorityState in setOf("absent", "prepared", "rolled_back", "recovered") -> "prepared"
        response.deliveryMode == "envelope_enforced" && source.authorityState == "prepared" -> "enforced"
        response.deliveryMode == "envelope_enforced" &&
            source.authorityState == "enforced" &&
            response.credentialTargetEnvelopeDigest == source.credentialTargetEnvelopeDigest -> "repackaged"
        response.deliveryMode == "envelope_enforced" && source.authorityState == "enforced" -> "refreshed"
        response.deliveryMode == "legacy_plaintext" && source.authorityState == "prepared" -> "recovered"
        // This is the only operation that refreshLocked accepts ending in the absent state.
        response.deliveryMode == "legacy_plaintext" && source.authorityState == "absent" -> "reconciled"
        else -> null
    }

    /*
     * Holds the helpers a Windows target-only connector uses to turn rollout-admission and
     * credential-broker outcomes into delivery results, and to check that managed target authority has
     * not shifted between steps. Admission waits become WaitingForAdmission results with a computed
     * next poll time. Broker rejections become Retryable or Failed according to their retryable flag.
     * PreparedConnectEvidence snapshots the binding, authority and bundle fields plus a chosen
     * profile, so a later status read can be checked against it with matches.
     */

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
     * Example: with now at 10:00:00 and nextPollAfterSeconds of 30, nextAttemptAt is 10:00:30,
     * with no upper bound.
     */
    private fun RolloutAdmissionAdvanceResult.NotAdmitted.waiting(
        now: Instant
    ) = WindowsTargetOnlyDeliveryResult.WaitingForAdmission(
        kind = verification.kind,
        nextAttemptAt = now + verification.nextPollAfterSeconds.seconds
    )

    /**
     * Like waiting, but the poll time never passes expiresAt: with now at 10:00:00, 30 seconds and
     * expiresAt at 10:00:20, nextAttemptAt is 10:00:20.
     */
    private fun RolloutAdmissionAdvanceResult.NotAdmitted.waitingWithin(
        now: Instant,
        expiresAt: Instant
    ) = WindowsTargetOnlyDeliveryResult.WaitingForAdmission(
        kind = verification.kind,
        nextAttemptAt = minOf(
            now + verification.nextPollAfterSeconds.seconds,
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

    // Compared with the broker's authorityDigest only when allowCached is true. On a match,
    // refreshAbsentLocked returns Reconciled without calling refreshLocked. Set only when a
    // "reconciled" operation leaves the authority absent, and it then holds that status's digest.
    private var reconciledAbsentAuthorityDigest: String? = null
    // Held only in memory, so a new instance starts with none; a null or non-matching value makes
    // advancePreparedLocked refresh instead of committing. Written only inside orchestrationMutex
    // and only after a prepared connect; an enforced connect leaves any earlier value unchanged.
    // Set to null once a rollback intent has been saved, so evidence from an earlier connect does
    // not outlive the start of a rollback, once a rollback has been confirmed by a fresh broker
    // status, and whenever the authority status comes back enforced, rolled_back or recovered.
    private var connectedEvidence: PreparedConnectEvidence? = null

    private companion object {
        const val INVALID_DEVICE_SESSION = "INVALID_DEVICE_SESSION"
        const val AUTHORITY_ABSENT = "MANAGED_TARGET_AUTHORITY_ABSENT"
        val LEGACY_AUTHORITY_STATES = setOf("rolled_back", "recovered")
    }
}
