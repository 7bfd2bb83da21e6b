/*
 * Drives RolloutAdmissionCoordinator through fakes: an in-memory store over the state field, a
 * broker that issues numbered challenges and returns a preset verification, and an API that
 * records each request and pops a scripted answer. The coordinator's clock reads now, so tests
 * move time by assigning to it. The tests cover the local 30-second cadence and the resend of a
 * pending intent after Unreachable. They also cover dropping that intent after a rate limit or a
 * non-retryable rejection. Two tests swap in HttpRolloutAdmissionApi: one against a locally
 * started HTTPS backend, and one whose transport echoes or alters the sent authority.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.DeviceSessionCredentials
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubs.backend.BackendStandIn

/**
 * Unpadded base64url of the SHA-256 digest, so always 43 characters for the 32-byte hash; it is
 * the coordinator's digest function here and is also used by TargetOnlyDeliveryTest.
 */
internal fun sha256Url(value: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(value))

class RolloutAdmissionCoordinatorTest {
    private val start = Instant.parse("2026-03-01T10:00:00Z")
    private var now = start
    // Holds the persisted client state; the store reads and writes this field, so tests can
    // inspect pending and nextNewRequestAt directly.
    private var state = RolloutAdmissionClientState()
    private val store = object : RolloutAdmissionTransactionStore {
        override fun load() = state
        override fun save(state: RolloutAdmissionClientState) { this@RolloutAdmissionCoordinatorTest.state = state }
    }
    // Counts challenges issued; when a stored transaction is resumed, the test expects this count
    // to stay unchanged.
    private var challenges = 0
    private val queries = mutableListOf<JsonObject>()
    // Scripted API answers, consumed in order; removeFirst throws on an empty queue, so any
    // unexpected extra query fails the test.
    private val answers = ArrayDeque<RolloutAdmissionHttpResult>()
    // Returned by the broker's verify; if it is left null, verify fails through checkNotNull.
    private var verification: RolloutAdmissionVerification? = null
    // Counter behind the id generator; the pre-increment makes the first idempotency key
    // rollout_1.
    private var ids = 0

    // The suffix n makes each challenge id distinct, so a resent transaction can be told apart
    // from a fresh challenge.
    private fun challengeJson(n: Int) = buildJsonObject {
        put("schema_version", 1)
        put("message_type", "rollout_admission_local_challenge")
        put("challenge_id", "rac_" + "c".repeat(21) + n)
        put("request_nonce", "N".repeat(43))
        put("requested_kind", "prepare")
        put("device_id", "device-1")
        put("installation_observation", buildJsonObject {
            put("installation_id", "ins_" + "i".repeat(22))
            put("observed_mode", "legacy_plaintext")
            put("minimum_delivery_mode", "legacy_plaintext")
            put("account_device_binding_id", "adb_" + "b".repeat(22))
            put("installation_lineage_id", "ilg_" + "l".repeat(22))
            put("recipient_key_id", "key_" + "k".repeat(22))
        })
        put("package_identity", buildJsonObject {
            put("platform", "windows")
            put("product_id", "stop1984-desktop")
            put("version", "1.0.0")
            put("artifact_digest", "A".repeat(43))
            put("signer_digest", "S".repeat(43))
        })
        put("challenge_expires_at", "2026-03-01T11:00:00Z")
    }

    private val broker = object : RolloutAdmissionBroker {
        override suspend fun challenge(kind: RolloutAdmissionKind, deviceId: String) =
            CredentialBrokerResult.Success(RolloutAdmissionChallenge.parse(challengeJson(++challenges)))
        override suspend fun verify(response: JsonObject) = CredentialBrokerResult.Success(checkNotNull(verification))
    }

    private val fakeApi = object : RolloutAdmissionApi {
        override suspend fun query(auth: CredentialDeviceAuth, intent: RolloutAdmissionIntent): RolloutAdmissionHttpResult {
            queries += intent.request(auth)
            return answers.removeFirst()
        }
    }

    // Builds a coordinator over the shared store, broker and counters; only the API varies between
    // tests.
    private fun coordinator(api: RolloutAdmissionApi) = RolloutAdmissionCoordinator(
        api = api,
        broker = broker,
        transactionStore = store,
        credentials = { DeviceSessionCredentials(1, "T".repeat(43)) },
        digest = RolloutAdmissionDigest(::sha256Url),
        idGenerator = { "rollout_" + ++ids },
        clock = { now },
    )

    // Admitted and not-admitted PREPARE verifications, both expiring 600 seconds after start; poll
    // is the wait the reply asks for before the next new request.
    private fun admitted() = RolloutAdmissionVerification.Admitted(
        RolloutAdmissionKind.PREPARE, "H".repeat(43), 1, "D".repeat(43), "R".repeat(43), start + 600.seconds,
        "rad_" + "a".repeat(22), "G".repeat(43), null, null, JsonObject(emptyMap()),
    )

    private fun notAdmitted(poll: Int) = RolloutAdmissionVerification.NotAdmitted(
        RolloutAdmissionKind.PREPARE, "H".repeat(43), 1, "D".repeat(43), "R".repeat(43), start + 600.seconds,
        "ROLLOUT_PREPARE_NOT_ADMITTED", poll, JsonObject(emptyMap()),
    )

    private val coordinator = coordinator(fakeApi)

    private fun advance() = runBlocking { coordinator.advance(RolloutAdmissionKind.PREPARE, "device-1") }

    // Success path: one challenge, one query and one verify, after which the pending transaction
    // is cleared.
    @Test
    fun admissionRunsChallengeQueryAndVerifyThenKeepsTheCadence() {
        verification = admitted()
        answers += RolloutAdmissionHttpResult.Success(JsonObject(emptyMap()))
        assertIs<RolloutAdmissionAdvanceResult.Admitted>(advance())
        val sent = queries.single()
        val authority = sent["request_authority"] as JsonObject
        assertEquals(JsonPrimitive("rollout_1"), authority["idempotency_key"])
        // The digest sent must be sha256Url over the canonical JSON bytes of the authority object
        // sent beside it.
        assertEquals(JsonPrimitive(sha256Url(canonicalPhase9Json(authority).encodeToByteArray())), sent["request_authority_digest"])
        assertNull(state.pending)
        // A new request within 30 s of the last one is refused locally, without a challenge.
        now = start + 10.seconds
        // The last request was at start, so the next one is allowed at start plus 30 s; at start
        // plus 10 s advance answers RetryAt with that instant and issues no second challenge.
        assertEquals(RolloutAdmissionAdvanceResult.RetryAt(start + 30.seconds, "LOCAL_RATE_LIMITED"), advance())
        assertEquals(1, challenges)
    }

    @Test
    fun unreachableIsRetriedOnceAndThePendingIntentIsResumed() {
        // Two Unreachable answers: the first query is retried once, then advance gives up as
        // Retryable and keeps the pending intent.
        answers += listOf(RolloutAdmissionHttpResult.Unreachable, RolloutAdmissionHttpResult.Unreachable)
        assertEquals(RolloutAdmissionAdvanceResult.Retryable("rollout_admission_http", "CONTROL_PLANE_UNAVAILABLE"), advance())
        assertEquals(2, queries.size)
        assertNotNull(state.pending)
        verification = notAdmitted(600)
        answers += RolloutAdmissionHttpResult.Success(JsonObject(emptyMap()))
        assertIs<RolloutAdmissionAdvanceResult.NotAdmitted>(advance())
        // Same challenge and idempotency key: the stored transaction was resent.
        assertEquals(1, challenges)
        // The third query equals the first, so the resumed intent carried the same challenge and
        // idempotency key.
        assertEquals(queries[0], queries[2])
        // now is still start, so the verification's poll of 600 sets the next new request to start
        // plus 600 s.
        assertEquals(start + 600.seconds, state.nextNewRequestAt)
    }

    @Test
    fun rateLimitDropsThePendingIntentAndRejectionsMapByRetryable() {
        answers += RolloutAdmissionHttpResult.RateLimited
        // RateLimited gives RetryAt at start plus 30 s and clears pending, so the next advance
        // needs a new challenge.
        assertEquals(RolloutAdmissionAdvanceResult.RetryAt(start + 30.seconds, "RATE_LIMITED"), advance())
        assertNull(state.pending)
        // Exactly at the allowed instant, a new request goes ahead.
        now = start + 30.seconds
        answers += RolloutAdmissionHttpResult.Rejected("ROLLOUT_DISABLED", retryable = false)
        assertEquals(RolloutAdmissionAdvanceResult.Failed("rollout_admission_http", "ROLLOUT_DISABLED"), advance())
        assertEquals(2, challenges)
        // A non-retryable rejection drops the pending intent, so it is not resent on every later advance.
        assertNull(state.pending)
    }

    @Test
    fun backendStandInRefusesAnUnknownDeviceSessionWithItsErrorEnvelope() {
        // The client is built with the backend's sslContext so that its TLS connection to the
        // local backend uses that context.
        val backend = BackendStandIn.start()
        val client = HttpClient.newBuilder().sslContext(backend.sslContext).build()
        val transport = object : AccountHttpTransport {
            override suspend fun execute(request: AccountHttpRequest): AccountHttpResponse {
                // Each request is sent as a POST carrying the body and every header from the
                // AccountHttpRequest.
                val http = HttpRequest.newBuilder(URI(request.url)).POST(HttpRequest.BodyPublishers.ofString(request.body!!))
                request.headers.forEach { (name, value) -> http.header(name, value) }
                val response = client.send(http.build(), HttpResponse.BodyHandlers.ofString())
                return AccountHttpResponse(response.statusCode(), response.body())
            }
        }
        // finally stops the backend even when advance throws, before the result is asserted.
        val result = try {
            runBlocking { coordinator(HttpRolloutAdmissionApi(backend.baseUrl, transport)).advance(RolloutAdmissionKind.PREPARE, "device-1") }
        } finally {
            backend.stop()
        }
        // The backend refuses these session credentials, and the code from its error envelope is
        // what reaches Failed.
        assertEquals(RolloutAdmissionAdvanceResult.Failed("rollout_admission_http", "DEVICE_SESSION_INVALID"), result)
    }

    @Test
    fun httpReplyMustEchoTheSentAuthorityBeforeTheBrokerVerifiesIt() {
        // When set, the reply keeps the sent authority but replaces its digest.
        var tamper = false
        // Wraps a transcript with an 86-character signature, the unpadded base64url length of 64
        // bytes.
        val signed = { transcript: JsonObject ->
            buildJsonObject { put("schema_version", 1); put("signed_transcript", transcript); put("signature", "s".repeat(86)) }
        }
        val api = HttpRolloutAdmissionApi("https://backend.test/activation", object : AccountHttpTransport {
            override suspend fun execute(request: AccountHttpRequest): AccountHttpResponse {
                val sent = Json.parseToJsonElement(request.body!!).jsonObject
                val payload = buildJsonObject {
                    put("schema", "stop1984.rollout-admission-result"); put("schema_version", 1); put("result", "admitted")
                    // Echoes request_authority exactly as the coordinator sent it.
                    put("request_authority", sent.getValue("request_authority"))
                    put("request_authority_digest", if (tamper) "X".repeat(43) else sent.getValue("request_authority_digest").jsonPrimitive.content)
                    put("authority_revision", 3); put("authority_state_digest", "D".repeat(43))
                    put("issued_at", "2026-03-01T10:00:00Z"); put("expires_at", "2026-03-01T10:10:00Z")
                }
                val body = buildJsonObject {
                    put("schema_version", 1); put("message_type", "rollout_admission_response")
                    put("profile_keyset", signed(buildJsonObject { put("keys", 1) }))
                    put("signed_result", signed(buildJsonObject {
                        put("payload", payload); put("signature_algorithm", "Ed25519"); put("signing_key_id", "psk_" + "p".repeat(22))
                    }))
                }
                return AccountHttpResponse(200, body.toString())
            }
        })
        // The broker admits whatever it is given, so a failure on the second advance can only come
        // from the HTTP layer's check of the echoed digest.
        verification = admitted()
        assertIs<RolloutAdmissionAdvanceResult.Admitted>(runBlocking { coordinator(api).advance(RolloutAdmissionKind.PREPARE, "device-1") })
        tamper = true
        // Moves past the 30-second cadence set by the first admission, so the second advance
        // reaches the network.
        now = start + 30.seconds
        assertEquals(
            RolloutAdmissionAdvanceResult.Failed("rollout_admission_http", "INVALID_RESPONSE"),
            runBlocking { coordinator(api).advance(RolloutAdmissionKind.PREPARE, "device-1") },
        )
    }
}
