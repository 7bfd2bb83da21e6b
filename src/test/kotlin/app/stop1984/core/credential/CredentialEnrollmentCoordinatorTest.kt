/*
 * Tests CredentialEnrollmentCoordinator against an EnrollmentBackend that computes its answers
 * from the requests, and a FakeKeyBroker whose inventory and proof result the test changes between
 * steps. The flow runs in order: owner approval is prepared, polled until approved, then the key
 * is registered, proven and finalised through the broker. The transaction store keeps the approval
 * between calls to advance and is emptied once the key is active. Shared helpers build prefixed
 * ids and signed envelopes, and the package-internal ones are visible to other tests in this
 * package.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.ipc.IpcV3Recovery
import app.stop1984.core.ipc.IpcV3ResponseData
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Builds an id as the prefix followed by 22 copies of one character, e.g. id("apr_") is "apr_"
 * plus 22 "A"s.
 */
internal fun id(prefix: String, c: Char = 'A') = prefix + c.toString().repeat(22)
internal val NOW = Instant.parse("2026-01-01T00:00:00Z")
internal val TOKEN = "T".repeat(43)
/**
 * Wraps a payload as schema_version 1 with a signed_transcript naming Ed25519 and a key id, plus a
 * signature of 86 repeated characters.
 */
internal fun signed(payload: JsonObject = buildJsonObject { put("x", 1) }) = buildJsonObject {
    put("schema_version", 1)
    put("signed_transcript", buildJsonObject {
        put("payload", payload)
        put("signature_algorithm", "Ed25519")
        put("signing_key_id", id("psk_"))
    })
    put("signature", "S".repeat(86))
}

/** Activation backend answers computed from the requests, for the enrolment endpoints. */
internal class EnrollmentBackend(var approved: Boolean = false) : AccountHttpTransport {
    /**
     * Records the path of every request in order, so a test can assert the exact sequence of
     * backend calls.
     */
    val paths = mutableListOf<String>()
    /**
     * Set only by prepare. An approved status reply embeds it, so prepare must come before an
     * approved status call.
     */
    private var subject: JsonObject? = null
    override suspend fun execute(request: AccountHttpRequest): AccountHttpResponse {
        // The path is whatever follows "/activation/", e.g. "owner-approvals/prepare". This needs
        // the API to join its base URL with a slash.
        val path = request.url.substringAfter("/activation/")
        paths += path
        // Every request here must carry a JSON object body.
        val body = Json.parseToJsonElement(request.body!!).jsonObject
        val reply = when (path) {
            "owner-approvals/prepare" -> {
                subject = body.getValue("subject").jsonObject
                buildJsonObject {
                    put("schema_version", 1); put("message_type", "owner_approval_prepare_response")
                    put("approval_id", id("apr_")); put("state", "pending")
                    // The digest is computed from the subject the client sent, so a client that
                    // digests the same subject the same way gets a matching value.
                    put("subject_digest", digestOf(subject!!)); put("expires_at", (NOW + 5.minutes).toString())
                    put("telegram_url", "https://t.me/stop1984_bot?start=approve_" + "a".repeat(43))
                    put("poll_after_seconds", 5)
                }
            }
            "owner-approvals/status" -> buildJsonObject {
                put("schema_version", 1); put("message_type", "owner_approval_status_response")
                // Echoes the approval id and subject digest from the request back to the client.
                put("approval_id", body.getValue("approval_id")); put("subject_digest", body.getValue("subject_digest"))
                // Only once approved does the reply carry a profile keyset and a signed owner
                // approval holding the saved subject; otherwise it stays pending with a poll
                // interval.
                if (approved) {
                    put("state", "approved"); put("profile_keyset", signed())
                    put("owner_approval", signed(buildJsonObject {
                        put("schema", "stop1984.owner-approval"); put("schema_version", 1)
                        put("approval_id", body.getValue("approval_id")); put("account_id_hash", "H".repeat(43))
                        put("authority", "telegram_mini_app_owner"); put("consumption", "single_use")
                        put("subject", subject!!); put("subject_digest", body.getValue("subject_digest"))
                        put("approved_at", NOW.toString()); put("expires_at", (NOW + 5.minutes).toString())
                    }))
                } else {
                    put("state", "pending"); put("expires_at", (NOW + 5.minutes).toString()); put("poll_after_seconds", 5)
                }
            }
            "credential-keys/register" -> buildJsonObject {
                put("schema_version", 1); put("message_type", "credential_key_register_response")
                // Echoes the pending key handle and moves the key to pending_proof, with a keyset
                // and challenge for the broker to prove.
                put("installation_lineage_id", id("ilg_")); put("pending_key_handle", body.getValue("pending_key_handle"))
                put("key_id", id("key_")); put("state", "pending_proof")
                put("profile_keyset", signed()); put("challenge", signed())
            }
            "credential-keys/proof" -> signed()
            else -> error(path)
        }
        // Every known path answers 200; an unknown path throws with that path.
        return AccountHttpResponse(200, reply.toString())
    }

    private fun digestOf(value: JsonObject) =
        DesktopCredentialEnrollmentDigest.sha256Base64Url(canonicalPhase9Json(value).encodeToByteArray())
}

/**
 * The pending key that begin, refresh and the capability source all return: a register key
 * awaiting owner approval, with capability "c1".
 */
internal val PENDING = IpcV3ResponseData.PendingCredentialKey(
    deviceId = "dev-1", accountDeviceBindingId = null, installationLineageId = null,
    installationId = id("ins_"), pendingKeyHandle = id("pkh_"), purpose = "register",
    state = "pending_owner_approval", keyId = null, previousKeyId = null,
    publicKey = "P".repeat(400), publicKeySha256 = "K".repeat(43),
    enrollmentCapability = buildJsonObject { put("capability", "c1") },
)

internal class FakeKeyBroker : CredentialKeyBroker {
    // Starts Absent, so the first advance has to begin enrollment; tests swap in PendingOnly
    // later.
    var inventory: IpcV3ResponseData.CredentialKeyInventory = IpcV3ResponseData.CredentialKeyInventory.Absent(id("ins_"))
    // While null, proof succeeds with a fixed CredentialKeyProof; tests set it to inject a
    // rejection.
    var proofResult: CredentialBrokerResult<IpcV3ResponseData.CredentialKeyProof>? = null
    // Each receipt passed to finalize is recorded, so a test can count completed finalisations.
    val finalized = mutableListOf<JsonObject>()
    override suspend fun status() = CredentialBrokerResult.Success(inventory)
    override suspend fun resetReadiness() = CredentialBrokerResult.Unavailable
    override suspend fun resetInstallation(receipt: JsonObject) = CredentialBrokerResult.Unavailable
    override suspend fun beginEnrollment(deviceId: String, enrollmentHandoffId: String) = CredentialBrokerResult.Success(PENDING)
    override suspend fun refreshEnrollmentCapability(deviceId: String, pendingKeyHandle: String, enrollmentHandoffId: String) =
        CredentialBrokerResult.Success(PENDING)
    override suspend fun completeProof(profileKeyset: JsonObject, challenge: JsonObject) = proofResult
        ?: CredentialBrokerResult.Success(IpcV3ResponseData.CredentialKeyProof(
            "register", id("adb_"), id("ilg_"), id("pkh_"), id("chl_"), id("key_"), null, "R".repeat(43)))
    override suspend fun finalize(profileKeyset: JsonObject, receipt: JsonObject): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyOperation> {
        finalized += receipt
        return CredentialBrokerResult.Success(IpcV3ResponseData.CredentialKeyOperation(
            "finalize", "dev-1", id("adb_"), id("ilg_"), id("ins_"), null, id("key_"), "active"))
    }
}

class CredentialEnrollmentCoordinatorTest {
    private val dir = Files.createTempDirectory("enrol")
    private val store = DesktopCredentialEnrollmentTransactionStore(dir.resolve("enrollment.json"))
    private val backend = EnrollmentBackend()
    private val broker = FakeKeyBroker()
    /**
     * The id generator, clock and credentials are fixed, and the capability source always binds
     * PENDING, so every run produces the same requests.
     */
    private val coordinator = CredentialEnrollmentCoordinator(
        api = HttpCredentialEnrollmentApi("https://backend.test/api/activation", backend),
        broker = broker,
        transactionStore = store,
        credentials = { DeviceSessionCredentials(1, TOKEN) },
        digest = DesktopCredentialEnrollmentDigest,
        idGenerator = { "enroll_1" },
        clock = { NOW },
        capabilitySource = object : CredentialEnrollmentCapabilitySource {
            override suspend fun bindFresh(deviceId: String, pendingKeyHandle: String) =
                CredentialEnrollmentCapabilityResult.Bound(PENDING)
        },
    )

    @Test
    fun enrolsFromAbsentKeyThroughOwnerApprovalToActive() = runBlocking {
        // From an Absent inventory with a handoff id, the first advance prepares an owner
        // approval. It returns the Telegram URL and saves the approval id in the store.
        val waiting = coordinator.advance("dev-1", "reh_1") as CredentialEnrollmentResult.AwaitingOwner
        assertEquals("https://t.me/stop1984_bot?start=approve_" + "a".repeat(43), waiting.telegramUrl)
        assertEquals(id("apr_"), store.load()!!.approvalId)

        // Once the broker reports the pending key, an advance without a handoff id polls status
        // and, still pending, returns the same AwaitingOwner.
        broker.inventory = IpcV3ResponseData.CredentialKeyInventory.PendingOnly("dev-1", id("ins_"), PENDING)
        assertEquals(waiting, coordinator.advance("dev-1"))
        backend.approved = true
        // After approval, one advance polls status, registers, proves and finalises, ending Active
        // with the backend's key id.
        assertEquals(CredentialEnrollmentResult.Active(id("key_")), coordinator.advance("dev-1"))
        // Finalisation happens in the broker, so the backend only sees prepare, two status polls,
        // register and proof.
        assertEquals(
            listOf("owner-approvals/prepare", "owner-approvals/status", "owner-approvals/status",
                "credential-keys/register", "credential-keys/proof"),
            backend.paths,
        )
        assertEquals(1, broker.finalized.size)
        // A completed enrollment leaves no stored transaction.
        assertNull(store.load())
    }

    @Test
    fun brokerAndLocalFailuresMapToStagedResults() = runBlocking {
        // Without a handoff id the begin step cannot run: a local-state failure, not a broker call.
        assertEquals(CredentialEnrollmentResult.Failed("local_state", "LOCAL_STATE_INVALID"), coordinator.advance("dev-1"))
        // This starts enrollment so that a stored approval exists for the later steps.
        coordinator.advance("dev-1", "reh_1")
        broker.inventory = IpcV3ResponseData.CredentialKeyInventory.PendingOnly("dev-1", id("ins_"), PENDING)
        backend.approved = true
        // A rejection with RETRY recovery becomes Retryable at the complete-proof stage.
        broker.proofResult = CredentialBrokerResult.Rejected("CNG_BUSY", false, IpcV3Recovery.RETRY)
        assertEquals(CredentialEnrollmentResult.Retryable("credential_key_complete_proof", "CNG_BUSY"), coordinator.advance("dev-1"))
        // The same stage with CONTACT_SUPPORT recovery becomes Failed.
        broker.proofResult = CredentialBrokerResult.Rejected("KEY_LOST", false, IpcV3Recovery.CONTACT_SUPPORT)
        assertEquals(CredentialEnrollmentResult.Failed("credential_key_complete_proof", "KEY_LOST"), coordinator.advance("dev-1"))
        // An inventory for another device is refused.
        assertEquals(CredentialEnrollmentResult.Failed("local_state", "LOCAL_STATE_INVALID"), coordinator.advance("dev-2"))
    }
}
