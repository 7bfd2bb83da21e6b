/*
 * Runs a persisted, multi-phase reset that moves this Windows device's credential installation
 * from the signed-in account to a target account, pausing for an owner approval along the way.
 * Each public entry point takes the shared orchestration mutex and reloads the state from the
 * store. It then checks the state and advances at most one phase, saving the new state before
 * returning a view. The phases run PREPARE, OWNER, FINALIZE, APPLY, REPLACEMENT, COMPLETE. Early
 * phases talk to the HTTP service with a canonical request kept in the state, and APPLY onward
 * works through the local broker. Failures surface as view codes with backoff timing, not
 * exceptions.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.credential.InstallationResetPhase.APPLY
import app.stop1984.core.credential.InstallationResetPhase.COMPLETE
import app.stop1984.core.credential.InstallationResetPhase.FINALIZE
import app.stop1984.core.credential.InstallationResetPhase.OWNER
import app.stop1984.core.credential.InstallationResetPhase.PREPARE
import app.stop1984.core.credential.InstallationResetPhase.REPLACEMENT
import app.stop1984.core.ipc.IpcV3ResponseData
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * The accountId and credentials lambdas are read again at several points, because the signed-in
 * account can change between suspension points.
 */
class WindowsInstallationResetCoordinator(
    private val store: InstallationResetStore,
    private val broker: InstallationResetBroker,
    private val http: InstallationResetHttp,
    private val accountId: () -> Long?,
    private val credentials: () -> DeviceSessionCredentials,
    private val digest: CredentialEnrollmentDigest,
    private val idGenerator: CredentialEnrollmentIdGenerator,
    private val clock: () -> Instant,
    private val mutex: WindowsTargetOnlyOrchestrationMutex,
) {
    /**
     * Starts a new reset and stores it in PREPARE without any network call; the first advance()
     * sends the prepare request.
     */
    suspend fun begin(target: Long): InstallationResetView = mutex.withLock {
        safely {
            // Any unfinished reset blocks a new one; a failed require here is caught by safely and
            // reported as RESET_LOCAL_STATE_INVALID.
            require(store.load() == null || store.load()?.phase == COMPLETE)
            val previous = requireNotNull(accountId())
            // Both ids must be positive and different: for example, previous 7 and target 7 fail,
            // while 7 and 12 pass.
            require(previous > 0 && target > 0 && target != previous)
            // The broker's readiness value becomes the reset scope, so every later phase is
            // checked against the device, installation and key it reports now.
            when (val ready = broker.readiness()) {
                is CredentialBrokerResult.Rejected -> InstallationResetView(code = ready.code)
                // Any broker result other than Rejected or Success, such as an unreachable broker,
                // is reported under one generic code.
                !is CredentialBrokerResult.Success -> InstallationResetView(code = "LOCAL_AUTHORITY_UNAVAILABLE")
                else -> {
                    val scope = ready.value
                    // Checks the account again after the suspending broker call, so a reset is
                    // never built for an account that was switched meanwhile.
                    require(accountId() == previous)
                    val auth = CredentialDeviceAuth(scope.deviceId, credentials()).json()
                    // The same idempotency key is reused later in the finalize request, which ties
                    // the prepare and delete steps together.
                    val key = idGenerator.nextRequestId()
                    val subject = subject(scope, target)
                    val request = body("owner_approval_prepare_request", auth) {
                        put("idempotency_key", key)
                        put("subject", subject)
                    }
                    // The remaining positional fields start empty and the final count starts at
                    // zero; they are filled in as later phases accept responses.
                    val state = InstallationResetState(
                        1,
                        PREPARE,
                        previous,
                        target,
                        scope,
                        key,
                        hash(subject),
                        auth,
                        canonicalPhase9Json(request),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        0,
                    )
                    // The state is saved before any request goes out, so a restart resumes from
                    // PREPARE with the exact request bytes.
                    store.save(state)
                    state.view()
                }
            }
        }
    }

    /**
     * A reset can be dropped only before the owner approval is used; from FINALIZE on, cancel
     * fails and returns RESET_LOCAL_STATE_INVALID.
     */
    suspend fun cancel(): InstallationResetView = mutex.withLock {
        safely {
            when (store.load()?.phase) {
                null -> InstallationResetView()
                PREPARE, OWNER -> { store.clear(); InstallationResetView() }
                else -> error("Reset state invalid")
            }
        }
    }

    /**
     * Moves the reset forward by at most one step per call, and callers poll it using
     * millisUntilNextAttempt.
     */
    suspend fun advance(): InstallationResetView = mutex.withLock {
        safely {
            val state = store.load() ?: return@safely InstallationResetView()
            state.validate()
            // REPLACEMENT waits for enrollment (see advanceEnrollment), so advance has nothing to
            // do there.
            if (state.phase == COMPLETE || state.phase == REPLACEMENT) return@safely state.view()
            // Respects the backoff stored by retry: if nextAttemptAt is still in the future, the
            // current view is returned unchanged.
            state.nextAttemptAt?.let { if (clock() < Instant.parse(it)) return@safely state.view() }
            // APPLY is handled before the session checks because FINALIZE cleared auth, so
            // requireNotNull(state.auth) would fail in that phase.
            if (state.phase == APPLY) return@safely apply(state)
            if (accountId() != state.previousAccountId ||
                !sameAuth(requireNotNull(state.auth), CredentialDeviceAuth(state.scope.deviceId, credentials()).json())
            ) return@safely state.view("RESET_PREVIOUS_ACCOUNT_REQUIRED")
            // The approval deadline no longer matters in FINALIZE, because the signed approval is
            // already embedded in the finalize request.
            if (state.phase != FINALIZE && state.approvalExpiresAt?.let { clock() >= Instant.parse(it) } == true) {
                return@safely state.view("OWNER_APPROVAL_EXPIRED")
            }
            // This set covers every phase that can still reach this line, so the broker is queried
            // again each time and any change of scope stops the reset.
            if (state.phase in setOf(PREPARE, OWNER, FINALIZE)) {
                when (val fresh = broker.readiness()) {
                    is CredentialBrokerResult.Rejected -> return@safely state.view(fresh.code)
                    !is CredentialBrokerResult.Success -> return@safely state.view("LOCAL_AUTHORITY_UNAVAILABLE")
                    else -> if (fresh.value != state.scope) return@safely state.view("RESET_SOURCE_CHANGED")
                }
            }
            // The account or session may have changed while the broker was queried.
            if (accountId() != state.previousAccountId ||
                !sameAuth(requireNotNull(state.auth), CredentialDeviceAuth(state.scope.deviceId, credentials()).json())
            ) return@safely state.view("RESET_PREVIOUS_ACCOUNT_REQUIRED")
            // Maps the phase to the HTTP operation; the body sent is always the stored canonical
            // request, never a rebuilt one.
            val operation = when (state.phase) {
                PREPARE -> ResetHttpOperation.PREPARE
                OWNER -> ResetHttpOperation.STATUS
                FINALIZE -> ResetHttpOperation.FINALIZE
                else -> error("Reset state invalid")
            }
            when (val response = http.exchange(operation, requireNotNull(state.request))) {
                is CredentialHttpResult.Success -> accept(state, response.value)
                is CredentialHttpResult.Rejected -> state.retry(response.code, if (response.code.contains("RATE_LIMIT")) 300 else 5)
                CredentialHttpResult.Unreachable -> state.retry("RESET_HTTP_UNAVAILABLE", 5)
                CredentialHttpResult.InvalidResponse -> state.retry("RESET_HTTP_INVALID_RESPONSE", 5)
            }
        }
    }

    /**
     * Gates background work: it is allowed when there is no reset, after COMPLETE, or in
     * REPLACEMENT only for the target account. A corrupt or unreadable state yields false.
     */
    fun allowsAutomaticWork(selectedAccount: Long?): Boolean = runCatching {
        store.load()?.let {
            it.validate()
            it.phase == COMPLETE || (it.phase == REPLACEMENT && selectedAccount == it.targetAccountId)
        } ?: true
    }.getOrDefault(false)

    /**
     * Connections wait until the reset is absent or COMPLETE; REPLACEMENT is not enough here,
     * unlike allowsAutomaticWork.
     */
    fun allowsConnection(): Boolean = runCatching {
        store.load()?.let { it.validate(); it.phase == COMPLETE } ?: true
    }.getOrDefault(false)

    /**
     * Gives the signed finalize receipt as the origin for the replacement installation. It returns
     * null before REPLACEMENT and throws for the wrong account or installation id.
     */
    fun originFor(installationId: String): JsonObject? {
        val state = store.load() ?: return null
        state.validate()
        if (state.phase !in setOf(REPLACEMENT, COMPLETE)) return null
        require(accountId() == state.targetAccountId && installationId == state.replacementInstallationId)
        return requireNotNull(state.receipt)
    }

    /**
     * Runs the caller's enrollment step under the same lock, refusing while a reset is in progress
     * and then closing out REPLACEMENT once enrollment reports an active key.
     */
    suspend fun advanceEnrollment(
        advance: suspend () -> WindowsCredentialReadinessResult,
    ): WindowsCredentialReadinessResult = mutex.withLock {
        try {
            // Uses the currently signed-in account, so in REPLACEMENT the enrollment runs only
            // after switching to the target account.
            if (!allowsAutomaticWork(accountId())) {
                return@withLock WindowsCredentialReadinessResult.Failed("installation_reset", "INSTALLATION_RESET_IN_PROGRESS")
            }
            val result = advance()
            // Uses the unlocked private completeEnrollment because this block already holds the
            // mutex. The returned key id must match the key found in the broker inventory.
            if (result is WindowsCredentialReadinessResult.Active && store.load()?.phase == REPLACEMENT) {
                val completed = completeEnrollment(result.keyId)
                if (completed.phase != COMPLETE) {
                    return@withLock WindowsCredentialReadinessResult.Failed(
                        "installation_reset",
                        completed.code ?: "RESET_REPLACEMENT_NOT_ACTIVE",
                    )
                }
            }
            result
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: Exception) {
            // Cancellation is rethrown above; any other exception, from the callback or from
            // completion, becomes a Failed result instead of propagating.
            WindowsCredentialReadinessResult.Failed("installation_reset", "RESET_LOCAL_STATE_INVALID")
        }
    }

    suspend fun enrollmentCompleted(): InstallationResetView = mutex.withLock { completeEnrollment() }

    /**
     * Only REPLACEMENT is acted on; in any other phase the stored state is simply returned as a
     * view.
     */
    private suspend fun completeEnrollment(expectedKeyId: String? = null): InstallationResetView = safely {
        val state = store.load() ?: return@safely InstallationResetView()
        state.validate()
        if (state.phase == REPLACEMENT) {
            require(accountId() == state.targetAccountId)
            // The broker inventory must show exactly one active key; any other result leaves the
            // state in REPLACEMENT with RESET_REPLACEMENT_NOT_ACTIVE.
            val inventoryResult = broker.inventory() as? CredentialBrokerResult.Success
                ?: return@safely state.view("RESET_REPLACEMENT_NOT_ACTIVE")
            val activeOnly = inventoryResult.value as? IpcV3ResponseData.CredentialKeyInventory.ActiveOnly
                ?: return@safely state.view("RESET_REPLACEMENT_NOT_ACTIVE")
            // The active key must belong to the replacement installation that APPLY recorded, on
            // the same device as the original scope.
            require(
                activeOnly.installationId == state.replacementInstallationId &&
                    activeOnly.deviceId == state.scope.deviceId &&
                    activeOnly.activeKey.state == "active",
            )
            expectedKeyId?.let { require(activeOnly.activeKey.keyId == it) }
            // The new key stays in the old lineage but must differ from the deleted key in both
            // key id and public key hash.
            require(
                activeOnly.activeKey.installationLineageId == state.scope.installationLineageId &&
                    activeOnly.activeKey.keyId != state.scope.keyId &&
                    activeOnly.activeKey.publicKeySha256 != state.scope.publicKeySha256,
            )
            store.save(state.copy(phase = COMPLETE))
        }
        // Reloads from the store so the view reflects what was actually saved.
        requireNotNull(store.load()).view()
    }
    /**
     * Gives the polling delay clamped to 1–300 seconds. For example, a next attempt 2.5 s away
     * gives 2500, a past time gives 1000, no scheduled time gives 1000, and an unreadable state
     * gives 300000.
     */
    fun millisUntilNextAttempt(): Long = runCatching {
        store.load()?.nextAttemptAt?.let {
            (Instant.parse(it) - clock()).inWholeMilliseconds.coerceIn(1_000, 300_000)
        } ?: 1_000
    }.getOrDefault(300_000)

    /**
     * A state that fails validation shows as RESET_LOCAL_STATE_INVALID, not as its stored phase.
     */
    fun view(): InstallationResetView = safely { store.load()?.also { it.validate() }?.view() ?: InstallationResetView() }

    /**
     * Hands the signed receipt to the local broker, which deletes the old installation and reports
     * a replacement installation id.
     */
    private suspend fun apply(state: InstallationResetState): InstallationResetView {
        return when (val result = broker.apply(requireNotNull(state.receipt))) {
            is CredentialBrokerResult.Success -> {
                val deleted = result.value
                // Every scope identifier in the broker's answer must match the stored scope, and
                // the replacement id must exist and differ from the deleted installation.
                require(
                    deleted.operation == "reset_installation" &&
                        deleted.state == "deleted" &&
                        deleted.deviceId == state.scope.deviceId &&
                        deleted.accountDeviceBindingId == state.scope.accountDeviceBindingId &&
                        deleted.installationId == state.scope.installationId &&
                        deleted.installationLineageId == state.scope.installationLineageId &&
                        deleted.keyId == state.scope.keyId &&
                        deleted.replacementInstallationId != null &&
                        deleted.replacementInstallationId != deleted.installationId,
                )
                // Backoff and failure count are cleared because REPLACEMENT waits on enrollment,
                // not on retries.
                state.copy(
                    phase = REPLACEMENT,
                    replacementInstallationId = deleted.replacementInstallationId,
                    nextAttemptAt = null,
                    failures = 0,
                ).also {
                    store.save(it)
                }.view()
            }
            is CredentialBrokerResult.Rejected -> state.retry(result.code, 5)
            else -> state.retry("LOCAL_AUTHORITY_UNAVAILABLE", 5)
        }
    }

    /**
     * Applies a successful HTTP response for the current phase. A response of the wrong subtype
     * throws a cast exception, which safely turns into RESET_LOCAL_STATE_INVALID.
     */
    private fun accept(state: InstallationResetState, response: ResetHttpResponse): InstallationResetView = when (state.phase) {
        PREPARE -> {
            val prepared = (response as ResetHttpResponse.Prepared).value
            // The approval must expire strictly after now and at most 600 seconds ahead: at
            // 12:00:00, 12:09:00 is accepted and 12:11:00 is rejected.
            require(prepared.subjectDigest == state.subjectDigest && prepared.expiresAt > clock() && prepared.expiresAt <= clock() + 600.seconds)
            state.copy(
                phase = OWNER,
                request = canonicalPhase9Json(body("owner_approval_status_request", requireNotNull(state.auth)) {
                    put("approval_id", prepared.approvalId)
                    put("subject_digest", state.subjectDigest)
                }),
                approvalId = prepared.approvalId,
                approvalExpiresAt = prepared.expiresAt.toString(),
                telegramUrl = prepared.telegramUrl,
                nextAttemptAt = (clock() + prepared.pollAfterSeconds.seconds).toString(),
                failures = 0,
            ).also { store.save(it) }.view()
        }
        OWNER -> {
            val status = (response as ResetHttpResponse.Status).value
            // A status for a different approval or subject throws, which leaves the stored state
            // untouched.
            require(status.approvalId == state.approvalId && status.subjectDigest == state.subjectDigest)
            when (status) {
                is OwnerApprovalStatus.Pending -> {
                    // While the approval is pending, the server may not move the expiry; the
                    // server's poll delay is used through retry with a null code.
                    require(status.expiresAt.toString() == state.approvalExpiresAt)
                    state.retry(null, status.pollAfterSeconds)
                }
                is OwnerApprovalStatus.Terminal -> state.view("OWNER_APPROVAL_${status.state.uppercase()}")
                is OwnerApprovalStatus.Approved -> {
                    // If the device's profile keyset changed since begin, the approval is not used
                    // and the state stays in OWNER.
                    if (hash(status.profileKeyset) != state.scope.profileKeysetDigest) {
                        return state.view("RESET_KEYSET_REFRESH_REQUIRED")
                    }
                    val approval = status.ownerApproval
                    // The approval is checked against a subject rebuilt from the stored scope, and
                    // the returned expiry must still be in the future.
                    val expiry = validateApprovedOwnerObject(
                        approval,
                        subject(state.scope, state.targetAccountId),
                        requireNotNull(state.approvalId),
                        state.subjectDigest,
                    )
                    require(clock() < expiry)
                    // The signed payload must name the previous account, as a domain-prefixed
                    // SHA-256 of its id, so an approval made for another account is refused.
                    require(
                        approval.getValue("signed_transcript").jsonObject.getValue("payload").jsonObject
                            .let { it["account_id_hash"] } == JsonPrimitive(
                                digest.sha256Base64Url("stop1984:account-id:v1:${state.previousAccountId}".encodeToByteArray()),
                            ),
                    )
                    val request = body("credential_key_finalize_delete_request", requireNotNull(state.auth)) {
                        put("installation_id", state.scope.installationId)
                        put("key_id", state.scope.keyId)
                        put("delete_scope", "installation_reset")
                        // This is the idempotency key generated in begin, so a repeated finalize
                        // is tied to the same reset.
                        put("idempotency_key", state.idempotencyKey)
                        put("owner_approval", approval)
                    }
                    state.copy(
                        phase = FINALIZE,
                        request = canonicalPhase9Json(request),
                        nextAttemptAt = null,
                        failures = 0,
                    ).also { store.save(it) }.view()
                }
            }
        }
        // The finalize response is a signed receipt; only its payload fields for operation, scope,
        // installation and key are compared here.
        FINALIZE -> {
            val receipt = (response as ResetHttpResponse.Receipt).value
            val payload = receipt.getValue("signed_transcript").jsonObject.getValue("payload").jsonObject
            require(
                payload["operation"] == JsonPrimitive("authorize_delete") &&
                    payload["delete_scope"] == JsonPrimitive("installation_reset") &&
                    payload["installation_id"] == JsonPrimitive(state.scope.installationId) &&
                    payload["key_id"] == JsonPrimitive(state.scope.keyId),
            )
            // Session auth and the request are dropped from here on; the receipt alone drives
            // APPLY and originFor.
            state.copy(
                phase = APPLY,
                auth = null,
                request = null,
                receipt = receipt,
                nextAttemptAt = null,
                failures = 0,
            ).also { store.save(it) }.view()
        }
        else -> error("Unexpected reset response")
    }

    /**
     * Runs before every state is used. It recomputes the subject digest, checks the identifier
     * formats and ranges, and requires the stored request to be exactly the one expected for the
     * phase.
     */
    private fun InstallationResetState.validate() {
        // Recomputes the digest from the scope and target, so a stored state whose target or scope
        // was changed no longer matches.
        require(subjectDigest == hash(subject(scope, targetAccountId)))
        require(scope.deviceId.matches(Regex("[A-Za-z0-9._:-]{1,128}")) && scope.installationId.matches(Regex("ins_[A-Za-z0-9_-]{22}")))
        require(
            scope.accountDeviceBindingId.matches(Regex("adb_[A-Za-z0-9_-]{22}")) &&
                scope.installationLineageId.matches(Regex("ilg_[A-Za-z0-9_-]{22}")) && scope.keyId.matches(Regex("key_[A-Za-z0-9_-]{22}")),
        )
        // journalSequence must be at least 1 and below the bound shown, and keyState must be one
        // of the two listed values.
        require(scope.journalSequence in 1..<9_007_199_254_740_992 && scope.keyState in setOf("active", "recovery_required"))
        require(
            listOf(scope.sourceDigest, scope.profileKeysetDigest, scope.publicKeySha256).all {
                it.matches(Regex("[A-Za-z0-9_-]{43}"))
            },
        )
        // When auth is present, it must name the scope's device; it is null from APPLY onward.
        require(auth == null || auth["device_id"] == JsonPrimitive(scope.deviceId))
        // Requests exist only in PREPARE, OWNER and FINALIZE; a stored request in any other phase
        // makes validation throw.
        request?.let {
            val request = Json.parseToJsonElement(it).jsonObject
            require(request["auth"] == auth && request["schema_version"] == JsonPrimitive(1))
            val fields = when (phase) {
                PREPARE -> setOf("schema_version", "message_type", "auth", "idempotency_key", "subject")
                OWNER -> setOf("schema_version", "message_type", "auth", "approval_id", "subject_digest")
                FINALIZE -> setOf(
                    "schema_version", "message_type", "auth", "installation_id", "key_id", "delete_scope", "idempotency_key", "owner_approval",
                )
                else -> error("Unexpected reset intent")
            }
            // The key set must match exactly, so any added or missing field fails validation.
            require(request.keys == fields)
            val type = when (phase) {
                PREPARE -> "owner_approval_prepare_request"
                OWNER -> "owner_approval_status_request"
                FINALIZE -> "credential_key_finalize_delete_request"
                else -> error("Unexpected reset intent")
            }
            require(request["message_type"] == JsonPrimitive(type))
            when (phase) {
                PREPARE -> require(
                    request["subject"] == subject(scope, targetAccountId) &&
                        request["idempotency_key"] == JsonPrimitive(idempotencyKey),
                )
                OWNER -> require(
                    request["approval_id"] == JsonPrimitive(approvalId) &&
                        request["subject_digest"] == JsonPrimitive(subjectDigest),
                )
                FINALIZE -> require(
                    request["installation_id"] == JsonPrimitive(scope.installationId) &&
                        request["key_id"] == JsonPrimitive(scope.keyId) &&
                        request["delete_scope"] == JsonPrimitive("installation_reset") &&
                        request["idempotency_key"] == JsonPrimitive(idempotencyKey),
                )
                else -> Unit
            }
        }
    }

    /**
     * Builds the approval subject from the scope identifiers; the target account enters only
     * through the reason digest.
     */
    private fun subject(scope: IpcV3ResponseData.CredentialResetReadiness, target: Long): JsonObject = buildJsonObject {
        put("schema", "stop1984.owner-approval-subject")
        put("schema_version", 1)
        put("purpose", "credential_installation_reset")
        put("account_device_binding_id", scope.accountDeviceBindingId)
        put("device_id", scope.deviceId)
        put("installation_id", scope.installationId)
        put("key_id", scope.keyId)
        // The reason text contains the target id, so a different target gives a different subject
        // digest.
        put("reason_digest", digest.sha256Base64Url("stop1984:owner-approval-reason:v1:Switch Windows installation to account $target".encodeToByteArray()))
    }

    /**
     * Hashes the canonical JSON text, so the digest is independent of key order in the object.
     */
    private fun hash(value: JsonElement): String = digest.sha256Base64Url(canonicalPhase9Json(value).encodeToByteArray())

    /**
     * The common fields are added before the specific ones, for every request this class sends.
     */
    private fun body(type: String, auth: JsonObject, fields: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
        put("schema_version", 1)
        put("message_type", type)
        put("auth", auth)
        fields()
    }

    /**
     * Saves the backoff and returns a view with the code. For example, failures 2 gives
     * retryFailures 3 and max(5, 5 shl 2) = 20 s, while failures 5 or more caps at 5 shl 5 = 160 s
     * unless the caller asks for more.
     */
    private fun InstallationResetState.retry(code: String?, seconds: Int): InstallationResetView {
        // Failures back off exponentially; a null code (pending poll) uses the server's delay and resets the count.
        val retryFailures = (failures + 1).coerceAtMost(6)
        // The poll delay is clamped: a server value of 0 becomes 1 second and 1000 becomes 300.
        val delaySeconds = if (code == null) {
            seconds.coerceIn(1, 300)
        } else {
            maxOf(seconds, (5 shl (retryFailures - 1)).coerceAtMost(300))
        }
        return copy(
            nextAttemptAt = (clock() + delaySeconds.seconds).toString(),
            failures = if (code == null) 0 else retryFailures,
        ).also { store.save(it) }.view(code)
    }

    /**
     * cancellable is true only while the reset can still be cancelled, meaning before the
     * approval is used.
     */
    private fun InstallationResetState.view(code: String? = null): InstallationResetView = InstallationResetView(
        phase = phase,
        code = code,
        telegramUrl = telegramUrl,
        targetAccountId = targetAccountId,
        cancellable = phase in setOf(PREPARE, OWNER),
    )

    /**
     * Turns any non-cancellation exception, including failed require checks, into
     * RESET_LOCAL_STATE_INVALID without changing the store.
     */
    private inline fun safely(block: () -> InstallationResetView): InstallationResetView = try {
        block()
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        InstallationResetView(code = "RESET_LOCAL_STATE_INVALID")
    }

    // Compares in constant time over the longer of the two encodings.
    private fun sameAuth(left: JsonObject, right: JsonObject): Boolean {
        val leftBytes = canonicalPhase9Json(left).encodeToByteArray()
        val rightBytes = canonicalPhase9Json(right).encodeToByteArray()
        // Starting from the size difference makes encodings of different lengths unequal even when
        // one is a prefix of the other.
        var difference = leftBytes.size xor rightBytes.size
        repeat(maxOf(leftBytes.size, rightBytes.size)) { index ->
            difference = difference or ((leftBytes.getOrNull(index) ?: 0).toInt() xor (rightBytes.getOrNull(index) ?: 0).toInt())
        }
        return difference == 0
    }
}
