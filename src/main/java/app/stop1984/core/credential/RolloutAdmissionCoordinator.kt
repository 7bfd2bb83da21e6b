/*
 * Patterns for coordinator request ids and for 43-character base64url digests.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import java.util.concurrent.CancellationException
import kotlin.comparisons.maxOf
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

internal val ROLLOUT_COORDINATOR_REQUEST_ID = Regex("^[A-Za-z0-9._:-]+$")
internal val ROLLOUT_COORDINATOR_DIGEST = Regex("^[A-Za-z0-9_-]{43}$")

/*
 * Drives a device's rollout admission request through three steps: a local broker challenge, a
 * control-plane query, then a broker check of the reply. One mutex serializes every advance call,
 * so only one caller at a time reads and rewrites the stored client state. That state holds at
 * most one pending transaction and a deadline for starting the next new request. A call either
 * resumes the pending transaction or, once that deadline has passed, builds and saves a new one
 * before querying. Each outcome becomes an advance result tagged with a stage and a code, and the
 * pending transaction is either cleared or kept for a later call to resume.
 */
class RolloutAdmissionCoordinator(
    private val api: RolloutAdmissionApi,
    private val broker: RolloutAdmissionBroker,
    private val transactionStore: RolloutAdmissionTransactionStore,
    private val credentials: () -> DeviceSessionCredentials,
    private val digest: RolloutAdmissionDigest,
    private val idGenerator: RolloutAdmissionIdGenerator,
    private val clock: () -> Instant,
) : RolloutAdmissionAdvance {
    /**
     * Held for the whole of each advance, so load, query, verify and save never interleave between
     * callers.
     */
    private val mutex = Mutex()

    override suspend fun advance(
        requestedKind: RolloutAdmissionKind,
        deviceId: String,
    ): RolloutAdmissionAdvanceResult = mutex.withLock {
        // Any non-cancellation exception becomes LOCAL_STATE_INVALID. This includes every failed
        // require below, such as a pending transaction that belongs to another kind or device, or
        // a challenge that has already expired.
        runCatching { advanceLocked(requestedKind, deviceId) }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                RolloutAdmissionAdvanceResult.Failed("local_state", "LOCAL_STATE_INVALID")
            }
    }

    private suspend fun advanceLocked(
        requestedKind: RolloutAdmissionKind,
        deviceId: String,
    ): RolloutAdmissionAdvanceResult {
        val stored = transactionStore.load()
        // A pending transaction is always resumed before a new one is made, and it must match the
        // requested kind and device.
        val transaction = stored.pending?.also { pending ->
            require(pending.requestedKind == requestedKind && pending.deviceId == deviceId)
        } ?: run {
            val now = clock()
            // Local rate limit: if the saved deadline is still in the future, nothing is sent and
            // the caller gets that deadline.
            stored.nextNewRequestAt?.takeIf { now < it }
                ?.let { return RolloutAdmissionAdvanceResult.RetryAt(it, "LOCAL_RATE_LIMITED") }
            when (val creation = createTransaction(stored, requestedKind, deviceId, now)) {
                is RolloutAdmissionTransactionCreation.Created -> creation.transaction
                is RolloutAdmissionTransactionCreation.Retryable ->
                    return RolloutAdmissionAdvanceResult.Retryable(
                        "rollout_admission_challenge",
                        creation.code,
                    )
                is RolloutAdmissionTransactionCreation.Failed ->
                    return RolloutAdmissionAdvanceResult.Failed(
                        "rollout_admission_challenge",
                        creation.code,
                    )
            }
        }

        // Credentials are read fresh on each call rather than being stored with the transaction.
        val auth = CredentialDeviceAuth(deviceId, credentials())
        val response = when (
            val result =
                queryExact(auth, transaction.intent())
        ) {
            is RolloutAdmissionHttpResult.Success -> result.response
            RolloutAdmissionHttpResult.Unreachable ->
                return RolloutAdmissionAdvanceResult.Retryable(
                    "rollout_admission_http",
                    "CONTROL_PLANE_UNAVAILABLE",
                )
            RolloutAdmissionHttpResult.InvalidResponse ->
                return RolloutAdmissionAdvanceResult.Failed(
                    "rollout_admission_http",
                    "INVALID_RESPONSE",
                )
            // The server's rate limit pushes new requests 30 seconds past the current clock
            // reading.
            RolloutAdmissionHttpResult.RateLimited -> {
                val deadline = clock().plus(NEW_REQUEST_CADENCE_SECONDS.seconds)
                // Saves a fresh state holding only the deadline, so any pending transaction is
                // dropped here.
                transactionStore.save(RolloutAdmissionClientState(nextNewRequestAt = deadline))
                return RolloutAdmissionAdvanceResult.RetryAt(deadline, "RATE_LIMITED")
            }
            is RolloutAdmissionHttpResult.Rejected -> if (result.retryable) {
                return RolloutAdmissionAdvanceResult.Retryable(
                    "rollout_admission_http",
                    result.code,
                )
            } else {
                transactionStore.save(transactionStore.load().copy(pending = null))
                return RolloutAdmissionAdvanceResult.Failed(
                    "rollout_admission_http",
                    result.code,
                )
            }
        }
        // Only a successful query reaches verification. Every other branch above returns early and
        // leaves the stored state as the query found it, except the rate-limit branch and a
        // non-retryable rejection, which drops the pending transaction.
        return verify(transaction, response)
    }

    /**
     * Asks the broker for a challenge, checks it, and turns it into a new transaction. The
     * transaction is saved before anything is sent, so a crash or network failure afterwards
     * resumes the same transaction.
     */
    private suspend fun createTransaction(
        stored: RolloutAdmissionClientState,
        requestedKind: RolloutAdmissionKind,
        deviceId: String,
        now: Instant,
    ): RolloutAdmissionTransactionCreation {
        val challenge = when (val result = broker.challenge(requestedKind, deviceId)) {
            is CredentialBrokerResult.Success -> result.value
            is CredentialBrokerResult.Rejected ->
                return if (result.retryable) {
                    RolloutAdmissionTransactionCreation.Retryable(result.code)
                } else {
                    RolloutAdmissionTransactionCreation.Failed(result.code)
                }
            CredentialBrokerResult.Unavailable ->
                return RolloutAdmissionTransactionCreation.Retryable(
                    "LOCAL_AUTHORITY_UNAVAILABLE",
                )
            CredentialBrokerResult.InvalidResponse ->
                return RolloutAdmissionTransactionCreation.Failed("INVALID_RESPONSE")
        }
        // The challenge must match what was asked for and still be valid at the time used for the
        // rate-limit check.
        require(
            challenge.kind == requestedKind &&
                challenge.deviceId == deviceId &&
                now < challenge.expiresAt,
        )
        // The idempotency key is generated once per transaction and reused for every query of it,
        // including retries and later resumes.
        val idempotencyKey = idGenerator.nextRequestId()
        val authority = RolloutAdmissionIntent.authorityFrom(challenge, idempotencyKey)
        // The digest is taken over the canonical JSON encoding of the authority, so the same
        // authority always gives the same digest.
        val authorityDigest = digest.sha256Base64Url(
            canonicalPhase9Json(authority).encodeToByteArray(),
        )
        val transaction = RolloutAdmissionTransaction(
            requestedKind = requestedKind,
            deviceId = deviceId,
            challenge = challenge.value,
            idempotencyKey = idempotencyKey,
            requestAuthority = authority,
            requestAuthorityDigest = authorityDigest,
            createdAt = now,
        )
        // Starts the 30-second cadence from creation time. For example, a transaction created at T
        // blocks new ones until T+30s, even after it completes.
        transactionStore.save(
            stored.copy(pending = transaction, nextNewRequestAt = now + NEW_REQUEST_CADENCE_SECONDS.seconds)
        )
        return RolloutAdmissionTransactionCreation.Created(transaction)
    }

    /**
     * Sends the intent and retries once, with the same auth and intent, only when the first
     * attempt is Unreachable. Any other first result is returned unchanged.
     */
    private suspend fun queryExact(
        auth: CredentialDeviceAuth,
        intent: RolloutAdmissionIntent,
    ): RolloutAdmissionHttpResult {
        val first = api.query(auth, intent)
        return if (first == RolloutAdmissionHttpResult.Unreachable) {
            // Unreachable is retried exactly once with the same intent.
            api.query(auth, intent)
        } else {
            first
        }
    }

    /**
     * Checks the server reply with the broker. Only a successful or rejected verification clears
     * the pending transaction. Unavailable and InvalidResponse keep it, so the next advance sends
     * the same intent again.
     */
    private suspend fun verify(
        transaction: RolloutAdmissionTransaction,
        response: JsonObject,
    ): RolloutAdmissionAdvanceResult = when (val result = broker.verify(response)) {
        is CredentialBrokerResult.Success -> {
            val verification = result.value
            require(verification.kind == transaction.requestedKind)
            // The state is reloaded after the network calls, and it must still hold exactly this
            // transaction before it is changed.
            val stored = transactionStore.load()
            require(stored.pending == transaction)
            when (verification) {
                is RolloutAdmissionVerification.Admitted -> {
                    transactionStore.save(stored.copy(pending = null))
                    RolloutAdmissionAdvanceResult.Admitted(verification)
                }
                is RolloutAdmissionVerification.NotAdmitted -> {
                    val pollAt = clock() +
                        verification.nextPollAfterSeconds.seconds
                    // The later of the cadence deadline and the poll time wins. Created at T,
                    // checked at T+2 with a 60-second poll, that gives T+62. With a 10-second poll
                    // it gives T+12 against T+30, so T+30 wins.
                    val newRequestAt = stored.nextNewRequestAt?.let { maxOf(it, pollAt) } ?: pollAt
                    transactionStore.save(stored.copy(pending = null, nextNewRequestAt = newRequestAt))
                    RolloutAdmissionAdvanceResult.NotAdmitted(verification)
                }
            }
        }
        is CredentialBrokerResult.Rejected -> {
            // A rejected verification discards the transaction, so the next call must start a new
            // challenge once the cadence allows.
            transactionStore.save(transactionStore.load().copy(pending = null))
            if (result.retryable) {
                RolloutAdmissionAdvanceResult.Retryable(
                    "rollout_admission_verify",
                    result.code,
                )
            } else {
                RolloutAdmissionAdvanceResult.Failed(
                    "rollout_admission_verify",
                    result.code,
                )
            }
        }
        CredentialBrokerResult.Unavailable ->
            RolloutAdmissionAdvanceResult.Retryable(
                "rollout_admission_verify",
                "LOCAL_AUTHORITY_UNAVAILABLE",
            )
        CredentialBrokerResult.InvalidResponse ->
            RolloutAdmissionAdvanceResult.Failed(
                "rollout_admission_verify",
                "INVALID_RESPONSE",
            )
    }

    private companion object {
        /**
         * Minimum spacing, in seconds, between new transactions. It is also the delay applied
         * after a server rate limit.
         */
        const val NEW_REQUEST_CADENCE_SECONDS = 30
    }
}
