/*
 * Exercises WindowsTargetOnlyDeliveryCoordinator with scripted brokers and APIs and an in-memory
 * intent store, logging every collaborator call in calls so tests can assert their exact order.
 * The key inventory decides whether any delivery work runs at all. The statuses queue feeds
 * successive authority status reads, and the last status repeats once the queue is empty; the
 * accept calls only look at its head. advance walks key status, authority status, rollout
 * admission, profiles and acceptance. connect picks a profile by label, and rollbackOffer and
 * requestRollback act on the stored prepare intent, whose clearing can be made to fail.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.IpcV3ResponseData.CredentialKeyInventory
import app.stop1984.core.ipc.ManagedTargetAuthorityResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class TargetOnlyDeliveryTest {
    private val now = Instant.parse("2026-03-01T10:00:00Z")
    private val key = IpcV3ResponseData.ActiveCredentialKey(
        "device-1", "adb_" + "b".repeat(22), "ilg_" + "l".repeat(22), "ins_" + "i".repeat(22), "key_" + "k".repeat(22),
        "active", "pub", "P".repeat(43),
    )
    /**
     * Starts Absent, so delivery stays dormant until a test installs an ActiveOnly inventory.
     */
    private var inventory: CredentialKeyInventory = CredentialKeyInventory.Absent(key.installationId)
    /**
     * Authority statuses returned in order by targetBroker.status. acceptOnline and acceptRollback
     * read the head without removing it, so the accepted digest is the one the next status read
     * returns.
     */
    private val statuses = ArrayDeque<IpcV3ResponseData.ManagedTargetAuthorityStatus>()
    /**
     * Repeated by status once the queue is empty, and returned by connect.
     */
    private var lastStatus: IpcV3ResponseData.ManagedTargetAuthorityStatus? = null
    private val calls = mutableListOf<String>()
    private var admission: RolloutAdmissionAdvanceResult? = null
    /**
     * Mode of the fetched profiles; only a non-legacy mode gives the reply an account subject.
     */
    private var profilesMode = "legacy_plaintext"
    private val receipt = JsonObject(mapOf("signed" to JsonPrimitive("receipt")))

    /**
     * Builds a status whose delivery mode is envelope_enforced only in the enforced state and
     * whose digest is the given character repeated 43 times. Its profiles are numbered by label
     * position, so Home and Work become profile-0 and profile-1.
     */
    private fun status(state: String, digest: Char, vararg labels: String) = IpcV3ResponseData.ManagedTargetAuthorityStatus(
        state, if (state == "enforced") "envelope_enforced" else "legacy_plaintext", "legacy_plaintext", digest.toString().repeat(43),
        "bnd_" + "d".repeat(22), 1, "B".repeat(43), "Y".repeat(43), null, null, null, null, null, null, 3,
        labels.mapIndexed { i, label -> IpcV3ResponseData.ManagedTargetProfileAuthority("profile-$i", label) },
    )

    /**
     * Reports the current inventory and logs key_status; every other member throws, so any use of
     * them fails the test.
     */
    private val keyBroker = object : CredentialKeyBroker {
        override suspend fun status() = CredentialBrokerResult.Success(inventory).also { calls += "key_status" }
        override suspend fun resetReadiness() = error("unused")
        override suspend fun resetInstallation(receipt: JsonObject) = error("unused")
        override suspend fun beginEnrollment(deviceId: String, enrollmentHandoffId: String) = error("unused")
        override suspend fun refreshEnrollmentCapability(deviceId: String, pendingKeyHandle: String, enrollmentHandoffId: String) = error("unused")
        override suspend fun completeProof(profileKeyset: JsonObject, challenge: JsonObject) = error("unused")
        override suspend fun finalize(profileKeyset: JsonObject, receipt: JsonObject) = error("unused")
    }

    private val targetBroker = object : ManagedTargetBroker {
        override suspend fun status(binding: ManagedProfilesBinding) =
            CredentialBrokerResult.Success(statuses.removeFirstOrNull() ?: checkNotNull(lastStatus)).also {
                lastStatus = it.value
                calls += "authority_status"
            }
        override suspend fun acceptOnline(
            binding: ManagedProfilesBinding, operation: String, accountSubject: String?,
            expectedSourceAuthorityDigest: String, context: TargetOnlyProfilesRequestContext, responseJcs: String,
        ): CredentialBrokerResult<ManagedTargetAuthorityResult> {
            calls += "accept_$operation"
            // Builds the result from the next queued status without removing it, so the following
            // status read returns that same status.
            val next = checkNotNull(statuses.first())
            return CredentialBrokerResult.Success(
                ManagedTargetAuthorityResult(
                    operation, next.authorityState, next.deliveryMode, next.minimumDeliveryMode, expectedSourceAuthorityDigest,
                    next.authorityDigest, "bnd_" + "d".repeat(22), 1, "B".repeat(43), null, null, 3,
                ),
            )
        }
        override suspend fun acceptRollback(
            binding: ManagedProfilesBinding, authority: TargetOnlyRollbackAuthority, expectedSourceAuthorityDigest: String, receipt: JsonObject,
        ): CredentialBrokerResult<ManagedTargetAuthorityResult> {
            calls += "accept_rollback"
            // The target digest comes from the queue head if there is one, else from the last
            // status read.
            return CredentialBrokerResult.Success(
                ManagedTargetAuthorityResult(
                    "rolled_back", "rolled_back", "legacy_plaintext", "legacy_plaintext", expectedSourceAuthorityDigest,
                    (statuses.firstOrNull() ?: checkNotNull(lastStatus)).authorityDigest, "bnd_" + "d".repeat(22), 1, "B".repeat(43), null, null, 4,
                ),
            )
        }
        override suspend fun rollbackIdle() = true
        // Returns the last status read as the connection and logs the chosen profile id.
        override suspend fun connect(
            binding: ManagedProfilesBinding, expectedSourceAuthorityDigest: String, profileId: String, localPolicy: JsonObject,
        ) = CredentialBrokerResult.Success(IpcV3ResponseData.ManagedTargetConnection(checkNotNull(lastStatus))).also { calls += "connect_$profileId" }
    }

    private val digest = object : ManagedTransitionDigest {
        override fun sha256Base64Url(value: ByteArray) = sha256Url(value)
    }
    private val ids = object : ManagedTransitionIdGenerator {
        override fun nextRequestId() = "managed_1"
    }
    /**
     * Holds at most one prepare intent; with failClear set, saving null throws before the field
     * changes, which models a failed write while clearing the intent.
     */
    private val intents = object : WindowsTargetOnlyPrepareIntentStore {
        var intent: TargetOnlyPrepareIntent? = null
        var failClear = false
        override fun load() = intent
        override fun save(intent: TargetOnlyPrepareIntent?) { check(intent != null || !failClear); this.intent = intent }
    }
    private val deliveryApi = object : TargetOnlyManagedDeliveryApi {
        // Prepare always succeeds with a transition that expires 600 seconds after now; commit is
        // never expected to run.
        override suspend fun prepareExact(request: TargetOnlyManagedPrepareRequest) = ManagedDeliveryHttpResult.Success(
            TargetOnlyManagedDeliveryPrepared("trs_" + "t".repeat(22), "bnd_" + "d".repeat(22), "Y".repeat(43), now + 600.seconds, receipt),
        ).also { calls += "prepare" }
        override suspend fun commitExact(request: TargetOnlyManagedCommitRequest) = error("unused")
        // Rollback echoes the request's transition and bundle; the rollback test counts these
        // calls.
        override suspend fun rollbackExact(request: TargetOnlyManagedRollbackRequest) = ManagedDeliveryHttpResult.Success(
            ManagedDeliveryRolledBack(request.transitionId, request.preparedBundleId, request.preparedBundleDigest, receipt),
        ).also { calls += "rollback" }
    }
    /**
     * The same mutex instance is passed to both the delivery coordinator and the prepare
     * coordinator.
     */
    private val mutex = WindowsTargetOnlyOrchestrationMutex()
    private val credentials = { DeviceSessionCredentials(1, "T".repeat(43)) }

    /**
     * Admission returns the preset result and logs admission_ plus the kind's wire value; it fails
     * through checkNotNull if no result is set.
     */
    private val coordinator = WindowsTargetOnlyDeliveryCoordinator(
        rolloutAdmission = object : RolloutAdmissionAdvance {
            override suspend fun advance(requestedKind: RolloutAdmissionKind, deviceId: String) =
                checkNotNull(admission).also { calls += "admission_${requestedKind.wireValue}" }
        },
        keyBroker = keyBroker,
        prepareCoordinator = WindowsTargetOnlyPrepareCoordinator(
            intents, deliveryApi, targetBroker, credentials, ids, digest, { now },
            object : TargetOnlyExecutionCapabilitiesProvider {
                override suspend fun current() = TargetOnlyExecutionCapabilities(
                    2, "windows", 786432, 131072, 2, true, 1,
                    listOf(TargetOnlyPluginGraphContract("tgr_" + "g".repeat(22), 1, "variant")),
                    listOf(TargetOnlyPluginDescriptorContract("transport", 1, "contract", 1)),
                )
            },
            mutex,
        ),
        intentStore = intents,
        profilesApi = object : TargetOnlyManagedProfilesApi {
            // Returns a fixed request context and a profiles reply in profilesMode, adding the
            // account subject acct-1 only for non-legacy modes.
            override suspend fun fetch(auth: CredentialDeviceAuth, binding: ManagedProfilesBinding): TargetOnlyProfilesResult {
                calls += "profiles"
                return TargetOnlyProfilesResult.Success(
                    TargetOnlyProfilesResponse(
                        TargetOnlyProfilesRequestContext("pfr_" + "p".repeat(22), "N".repeat(43), "R".repeat(43)),
                        "{}", profilesMode, "bnd_" + "d".repeat(22), 1,
                        "acct-1".takeIf { profilesMode != "legacy_plaintext" }, null, receipt,
                    ),
                )
            }
        },
        deliveryApi = deliveryApi,
        targetBroker = targetBroker,
        credentials = credentials,
        idGenerator = ids,
        digest = digest,
        clock = { now },
        orchestrationMutex = mutex,
    )

    @Test
    fun withoutAnActiveKeyDeliveryIsDormantAndConnectStaysLegacy() = runBlocking {
        // With an Absent inventory, advance, connect and rollbackOffer each read the key status
        // once and do nothing more, which gives three key_status entries.
        assertEquals(WindowsTargetOnlyDeliveryResult.Dormant, coordinator.advance("device-1"))
        assertEquals(WindowsTargetOnlyConnectResult.LegacyAllowed, coordinator.connect("device-1", "Home", JsonObject(emptyMap())))
        assertNull(coordinator.rollbackOffer("device-1"))
        assertEquals(List(3) { "key_status" }, calls)
    }

    @Test
    fun notAdmittedPrepareReconcilesTheAbsentAuthorityOnceAndWaits() = runBlocking {
        inventory = CredentialKeyInventory.ActiveOnly(key.deviceId, key.installationId, key)
        admission = RolloutAdmissionAdvanceResult.NotAdmitted(
            RolloutAdmissionVerification.NotAdmitted(
                RolloutAdmissionKind.PREPARE, "H".repeat(43), 1, "D".repeat(43), "R".repeat(43), now + 600.seconds,
                "ROLLOUT_PREPARE_NOT_ADMITTED", 60, JsonObject(emptyMap()),
            ),
        )
        // Trace: key_status; status pops A; admission_prepare; status pops A; profiles;
        // accept_reconciled reads the head C; status pops C. The waiting time is now plus the poll
        // of 60 seconds.
        statuses += listOf(status("absent", 'A'), status("absent", 'A'), status("absent", 'C'))
        val waiting = WindowsTargetOnlyDeliveryResult.WaitingForAdmission(RolloutAdmissionKind.PREPARE, now + 60.seconds)
        assertEquals(waiting, coordinator.advance("device-1"))
        assertEquals(
            listOf("key_status", "authority_status", "admission_prepare", "authority_status", "profiles", "accept_reconciled", "authority_status"),
            calls,
        )
        // The reconciled digest is remembered, so the next pass does not fetch profiles again.
        calls.clear()
        // The queue is now empty, so status keeps returning the C status, and no profiles fetch or
        // accept follows.
        assertEquals(waiting, coordinator.advance("device-1"))
        assertEquals(listOf("key_status", "authority_status", "admission_prepare", "authority_status"), calls)
    }

    @Test
    fun connectPicksTheProfileByLabelAndLegacyAuthorityFallsBack() = runBlocking {
        inventory = CredentialKeyInventory.ActiveOnly(key.deviceId, key.installationId, key)
        // Enforced authority with labels Home and Work, which become profile-0 and profile-1.
        statuses += status("enforced", 'E', "Home", "Work")
        val connected = coordinator.connect("device-1", "Work", JsonObject(emptyMap()))
        assertEquals(WindowsTargetOnlyConnectResult.Connected(status("enforced", 'E', "Home", "Work"), null), connected)
        // Work is matched by label and connects as profile-1.
        assertEquals("connect_profile-1", calls.last())
        // A label with no matching profile fails rather than falling back to legacy.
        assertEquals(
            WindowsTargetOnlyConnectResult.Failed("MANAGED_ENGINE_NOT_AVAILABLE"),
            coordinator.connect("device-1", "Office", JsonObject(emptyMap())),
        )
        // Each of these authority states is expected to allow a legacy connection.
        for (state in listOf("rolled_back", "recovered", "absent")) {
            statuses += status(state, 'L', "Home")
            assertEquals(WindowsTargetOnlyConnectResult.LegacyAllowed, coordinator.connect("device-1", "Home", JsonObject(emptyMap())))
        }
    }

    @Test
    fun preparedDeliveryOffersARollbackThatReturnsToLegacy() = runBlocking {
        inventory = CredentialKeyInventory.ActiveOnly(key.deviceId, key.installationId, key)
        admission = RolloutAdmissionAdvanceResult.Admitted(
            RolloutAdmissionVerification.Admitted(
                RolloutAdmissionKind.PREPARE, "H".repeat(43), 1, "D".repeat(43), "R".repeat(43), now + 600.seconds,
                "rad_" + "a".repeat(22), "G".repeat(43), null, null, JsonObject(emptyMap()),
            ),
        )
        // A non-legacy mode gives the profiles reply an account subject, which must end up in the
        // rollback authority of the stored prepare intent.
        profilesMode = "envelope_prepared"
        // A, A, then P: the status read after acceptance becomes the Prepared result.
        statuses += listOf(status("absent", 'A'), status("absent", 'A'), status("prepared", 'P'))
        assertEquals(WindowsTargetOnlyDeliveryResult.Prepared(status("prepared", 'P')), coordinator.advance("device-1"))
        assertEquals("acct-1", intents.intent?.rollbackAuthority?.accountSubject)
        val offer = checkNotNull(coordinator.rollbackOffer("device-1"))
        assertEquals("trs_" + "t".repeat(22), offer.transitionId)
        // Statuses for the rollback: P before it and R after it.
        statuses += listOf(status("prepared", 'P'), status("rolled_back", 'R'))
        intents.failClear = true
        // The rollback is accepted, but clearing the intent throws; this is reported as a local
        // write failure, and the intent stays stored.
        assertEquals(WindowsTargetOnlyDeliveryResult.Failed("rollback", "LOCAL_STATE_WRITE_FAILED"), coordinator.requestRollback(offer))
        // The next pass resumes the accepted rollback from the stored receipt, against the prepare-time digest.
        intents.failClear = false
        // The next pass finishes the rollback without a second rollback request and clears the
        // intent.
        assertIs<WindowsTargetOnlyDeliveryResult.RolledBack>(coordinator.advance("device-1"))
        assertNull(intents.intent)
        assertEquals(1, calls.count { it == "rollback" })
    }
}
