/*
 * Drives WindowsInstallationResetCoordinator through its phases with in-memory fakes. The store
 * keeps its state in saved, and the broker answers from readiness. Each HTTP exchange records its
 * operation and pops the next queued result, so an unscripted exchange throws. The clock reads the
 * mutable now, which lets tests step past poll and backoff delays. The tests cover waiting for
 * owner approval and cancelling before it, turning refusals into codes with growing retry delays,
 * and handing a stored receipt to enrollment until the reset completes.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.credential.InstallationResetPhase.APPLY
import app.stop1984.core.credential.InstallationResetPhase.COMPLETE
import app.stop1984.core.credential.InstallationResetPhase.OWNER
import app.stop1984.core.credential.InstallationResetPhase.PREPARE
import app.stop1984.core.credential.InstallationResetPhase.REPLACEMENT
import app.stop1984.core.ipc.IpcV3ResponseData
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WindowsInstallationResetTest {
    private val start = Instant.parse("2026-03-01T10:00:00Z")
    /**
     * Advanced by hand to cross poll and backoff delays; the coordinator sees it only through the
     * clock lambda.
     */
    private var now = start
    /**
     * The account id the coordinator reads through accountId; switching it to 8 mid-reset gives
     * RESET_PREVIOUS_ACCOUNT_REQUIRED, and 12 later unlocks enrollment.
     */
    private var account: Long? = 7
    /**
     * Persisted state that tests read and overwrite directly, for example to jump straight to the
     * APPLY phase.
     */
    private var saved: InstallationResetState? = null
    private val scope = IpcV3ResponseData.CredentialResetReadiness(
        "device-1", "adb_" + "b".repeat(22), "ilg_" + "l".repeat(22), "ins_" + "i".repeat(22), "key_" + "k".repeat(22),
        "active", "P".repeat(43), 1, "S".repeat(43), "K".repeat(43),
    )
    /**
     * What the broker reports; replacing it with journalSequence 2 makes the next advance report
     * RESET_SOURCE_CHANGED.
     */
    private var readiness = scope
    private val replacement = "ins_" + "r".repeat(22)
    private val exchanges = mutableListOf<ResetHttpOperation>()
    /**
     * Results consumed in order by exchange; removeFirst throws if a test advances further than it
     * queued.
     */
    private val http = ArrayDeque<CredentialHttpResult<ResetHttpResponse>>()
    private val telegram = "https://t.me/stop1984_bot?start=approve_" + "t".repeat(43)

    private val coordinator = WindowsInstallationResetCoordinator(
        store = object : InstallationResetStore {
            override fun load() = saved
            override fun save(state: InstallationResetState) { saved = state }
            override fun clear() { saved = null }
        },
        broker = object : InstallationResetBroker {
            override suspend fun readiness() = CredentialBrokerResult.Success(readiness)
            override suspend fun apply(receipt: kotlinx.serialization.json.JsonObject) = CredentialBrokerResult.Success(
                IpcV3ResponseData.CredentialKeyOperation(
                    "reset_installation", scope.deviceId, scope.accountDeviceBindingId, scope.installationLineageId,
                    scope.installationId, replacement, scope.keyId, "deleted",
                ),
            )
            override suspend fun inventory() = CredentialBrokerResult.Success(
                IpcV3ResponseData.CredentialKeyInventory.ActiveOnly(
                    scope.deviceId, replacement,
                    IpcV3ResponseData.ActiveCredentialKey(
                        scope.deviceId, scope.accountDeviceBindingId, scope.installationLineageId, replacement,
                        "key_" + "n".repeat(22), "active", "pub", "Q".repeat(43),
                    ),
                ),
            )
        },
        http = object : InstallationResetHttp {
            override suspend fun exchange(operation: ResetHttpOperation, exactBody: String): CredentialHttpResult<ResetHttpResponse> {
                exchanges += operation
                return http.removeFirst()
            }
        },
        accountId = { account },
        credentials = { DeviceSessionCredentials(1, "T".repeat(43)) },
        digest = CredentialEnrollmentDigest(::sha256Url),
        idGenerator = { "enroll_1" },
        clock = { now },
        mutex = WindowsTargetOnlyOrchestrationMutex(),
    )

    /**
     * Builds a PREPARE reply that echoes the saved subject digest and a 300-second expiry; poll is
     * in seconds, so 5 becomes 5_000 ms until the next attempt, and saved must already be set by
     * begin.
     */
    private fun prepared(poll: Int) = CredentialHttpResult.Success(
        ResetHttpResponse.Prepared(
            OwnerApprovalPrepare("apr_" + "a".repeat(22), saved!!.subjectDigest, start + 300.seconds, telegram, poll),
        ),
    )

    @Test
    fun resetWaitsForOwnerApprovalAndCanBeCancelledBeforeIt() = runBlocking {
        // begin only records the PREPARE state; the exchange list shows nothing is sent until
        // advance.
        val begun = coordinator.begin(12)
        assertEquals(PREPARE, begun.phase)
        assertTrue(begun.cancellable)
        // While a reset is pending, both connections and automatic work for account 7 are blocked.
        assertFalse(coordinator.allowsConnection())
        assertFalse(coordinator.allowsAutomaticWork(7))
        http += prepared(5)
        val owner = coordinator.advance()
        assertEquals(OWNER, owner.phase)
        assertEquals(telegram, owner.telegramUrl)
        assertEquals(5_000, coordinator.millisUntilNextAttempt())
        // Within the poll delay nothing is sent.
        coordinator.advance()
        assertEquals(listOf(ResetHttpOperation.PREPARE), exchanges)
        // Exactly the 5-second poll delay has now passed, so the next advance sends a status
        // request.
        now += 5.seconds
        http += CredentialHttpResult.Success(
            ResetHttpResponse.Status(OwnerApprovalStatus.Pending(saved!!.approvalId!!, saved!!.subjectDigest, start + 300.seconds, 10)),
        )
        assertEquals(OWNER, coordinator.advance().phase)
        // The Pending reply's poll of 10 seconds replaces the earlier 5, giving 10_000 ms.
        assertEquals(10_000, coordinator.millisUntilNextAttempt())
        // Cancelling before approval clears the stored state, reports a null phase and lifts the
        // connection block.
        assertNull(coordinator.cancel().phase)
        assertNull(saved)
        assertTrue(coordinator.allowsConnection())
    }

    @Test
    fun refusalsAndFailuresBecomeCodesWithBackoff() = runBlocking {
        // begin(7) is refused with this code, while begin(12) on the next line starts the reset.
        assertEquals("RESET_LOCAL_STATE_INVALID", coordinator.begin(7).code)
        coordinator.begin(12)
        http += CredentialHttpResult.Unreachable
        assertEquals("RESET_HTTP_UNAVAILABLE", coordinator.advance().code)
        // Backoff after failures: 5_000 ms after the first and 10_000 ms after the second, each
        // stepped over exactly.
        assertEquals(5_000, coordinator.millisUntilNextAttempt())
        now += 5.seconds
        http += CredentialHttpResult.Unreachable
        coordinator.advance()
        assertEquals(10_000, coordinator.millisUntilNextAttempt())
        now += 10.seconds
        account = 8
        // This refusal and the source change below are decided without HTTP, as the final count of
        // two exchanges shows.
        assertEquals("RESET_PREVIOUS_ACCOUNT_REQUIRED", coordinator.advance().code)
        account = 7
        readiness = scope.copy(journalSequence = 2)
        assertEquals("RESET_SOURCE_CHANGED", coordinator.advance().code)
        assertEquals(2, exchanges.size)
    }

    @Test
    fun appliedResetHandsTheReceiptToEnrollmentAndCompletes() = runBlocking {
        coordinator.begin(12)
        val receipt = buildJsonObject { put("signed", "receipt") }
        // Skips the approval flow by writing an APPLY state that holds a receipt but no auth or
        // request.
        saved = saved!!.copy(
            phase = APPLY, auth = null, request = null, receipt = receipt, approvalId = "apr_" + "a".repeat(22),
            approvalExpiresAt = (start + 300.seconds).toString(), telegramUrl = telegram,
        )
        // Once in APPLY, cancel is refused.
        assertEquals("RESET_LOCAL_STATE_INVALID", coordinator.cancel().code)
        // Advance applies the receipt through the broker, whose fake reports the replacement
        // installation id, and moves to REPLACEMENT.
        assertEquals(REPLACEMENT, coordinator.advance().phase)
        assertFalse(coordinator.allowsConnection())
        assertFalse(coordinator.allowsAutomaticWork(7))
        // Enrollment is refused while the account is still 7, and the lambda must not run.
        assertEquals(
            WindowsCredentialReadinessResult.Failed("installation_reset", "INSTALLATION_RESET_IN_PROGRESS"),
            coordinator.advanceEnrollment { error("not reached") },
        )
        // With the account at 12, the id passed to begin, the stored receipt becomes the origin
        // for the replacement installation.
        account = 12
        assertEquals(receipt, coordinator.originFor(replacement))
        val active = WindowsCredentialReadinessResult.Active("key_" + "n".repeat(22))
        assertEquals(active, coordinator.advanceEnrollment { active })
        // An Active enrollment result completes the reset and lifts the connection block.
        assertEquals(COMPLETE, saved!!.phase)
        assertTrue(coordinator.allowsConnection())
    }
}
