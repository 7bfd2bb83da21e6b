/*
 * Tests HttpCredentialEnrollmentApi over a scripted in-memory transport: each test sets reply,
 * calls the API, then checks the parsed result and the requests gathered in sent. The prepare
 * tests check the request URL and the subject in the body. They also check how status codes, error
 * envelopes and altered replies map onto CredentialHttpResult. The exchange test checks that only
 * canonical bodies matching the chosen ResetHttpOperation reach the transport. The last test
 * checks that validateApprovedOwnerObject enforces a five-minute lifetime and a matching approval
 * id.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpNetworkException
import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.DeviceSessionCredentials
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class HttpCredentialEnrollmentApiTest {
    /**
     * Filled only after reply() returns, so a reply that throws leaves no entry; tests use
     * single() to assert that exactly one request went out.
     */
    private val sent = mutableListOf<AccountHttpRequest>()
    /**
     * Makes any call issued before a test sets a reply fail with an error, instead of answering
     * with an invented response.
     */
    private var reply: () -> AccountHttpResponse = { error("no reply") }
    /**
     * The base URL ends in a slash, and the prepare test expects the joined path to have a single
     * slash before owner-approvals.
     */
    private val api = HttpCredentialEnrollmentApi(
        "https://backend.test/api/activation/",
        object : AccountHttpTransport {
            override suspend fun execute(request: AccountHttpRequest) = reply().also { sent += request }
        },
    )
    private val auth = CredentialDeviceAuth("dev-1", DeviceSessionCredentials(1, TOKEN))
    private val subject = EnrollmentSubject("dev-1", id("ins_"), id("pkh_"), "K".repeat(43))
    /**
     * A well-formed prepare reply. The failure tests derive variants by plain string replacement,
     * which works because this text holds exactly one closing brace and one poll_after_seconds
     * value.
     */
    private val prepare = """{"schema_version":1,"message_type":"owner_approval_prepare_response",""" +
        """"approval_id":"${id("apr_")}","state":"pending","subject_digest":"${"D".repeat(43)}",""" +
        """"expires_at":"2026-01-01T00:05:00Z","telegram_url":"https://t.me/stop1984_bot?start=approve_${"a".repeat(43)}",""" +
        """"poll_after_seconds":5}"""

    /**
     * Error envelope in which only the recovery value varies, so the mapping test can show which
     * recovery values are accepted.
     */
    private fun errorBody(recovery: String) = """{"schema_version":1,"message_type":"error","error":{"code":"OWNER_NOT_LINKED",""" +
        """"message":"No owner","retryable":true,"recovery":"$recovery","correlation_id":"${id("cor_")}"}}"""

    /**
     * Installs a fixed reply and runs prepareApproval synchronously with the shared auth,
     * enrollment id and subject.
     */
    private fun prepareWith(status: Int, body: String) = runBlocking {
        reply = { AccountHttpResponse(status, body) }
        api.prepareApproval(auth, "enroll_1", subject)
    }

    @Test
    fun prepareSendsTheSubjectAndParsesTheStrictReply() {
        val result = prepareWith(200, prepare)
        assertEquals("https://t.me/stop1984_bot?start=approve_" + "a".repeat(43), assertIs<CredentialHttpResult.Success<OwnerApprovalPrepare>>(result).value.telegramUrl)
        assertEquals("https://backend.test/api/activation/owner-approvals/prepare", sent.single().url)
        // The subject must arrive as a JSON value equal to subject.json(), unchanged by the API.
        assertEquals(subject.json(), Json.parseToJsonElement(sent.single().body!!).jsonObject["subject"])
    }

    @Test
    fun malformedRepliesAndErrorsMapToResults() {
        // Error envelopes under both 403 and 503 map to Rejected with their code and retryable
        // flag when the recovery value is one the parser accepts.
        assertEquals(CredentialHttpResult.Rejected("OWNER_NOT_LINKED", true), prepareWith(403, errorBody("RETRY")))
        assertEquals(CredentialHttpResult.Rejected("OWNER_NOT_LINKED", true), prepareWith(503, errorBody("NONE")))
        // An unrecognised recovery value makes the whole envelope invalid rather than a rejection.
        assertEquals(CredentialHttpResult.InvalidResponse, prepareWith(403, errorBody("REBOOT")))
        // The same well-formed prepare body is refused when it comes with 204 instead of 200.
        assertEquals(CredentialHttpResult.InvalidResponse, prepareWith(204, prepare))
        // A poll interval of 11 seconds is refused, while the base reply's 5 passes.
        assertEquals(CredentialHttpResult.InvalidResponse, prepareWith(200, prepare.replace("\"poll_after_seconds\":5", "\"poll_after_seconds\":11")))
        assertEquals(CredentialHttpResult.InvalidResponse, prepareWith(200, prepare.replace("stop1984_bot", "other_bot")))
        // Appending a second state key creates a duplicate key, and the next line adds an unknown
        // key; the parser refuses both.
        assertEquals(CredentialHttpResult.InvalidResponse, prepareWith(200, prepare.replace("}", ",\"state\":\"pending\"}")))
        assertEquals(CredentialHttpResult.InvalidResponse, prepareWith(200, prepare.replace("}", ",\"extra\":1}")))
        // Throwing from reply models a network failure; prepareApproval is called directly here
        // because prepareWith would overwrite this reply.
        reply = { throw AccountHttpNetworkException("down", null) }
        assertEquals(CredentialHttpResult.Unreachable, runBlocking { api.prepareApproval(auth, "enroll_1", subject) })
    }

    @Test
    fun exchangeSendsOnlyCanonicalBodiesOfTheOperationsSchema() = runBlocking {
        // Keys are added in insertion order, so toString() gives a rendering the API treats as
        // non-canonical, while canonicalPhase9Json gives the canonical one.
        val status = buildJsonObject {
            put("schema_version", 1); put("message_type", "owner_approval_status_request"); put("auth", auth.json())
            put("approval_id", id("apr_")); put("subject_digest", "D".repeat(43))
        }
        // Any body that reaches the transport gets an empty object back, which the status parser
        // refuses.
        reply = { AccountHttpResponse(200, "{}") }
        // Not canonical (key order), and the wrong operation: neither reaches the network.
        assertEquals(CredentialHttpResult.InvalidResponse, api.exchange(ResetHttpOperation.STATUS, status.toString()))
        assertEquals(CredentialHttpResult.InvalidResponse, api.exchange(ResetHttpOperation.PREPARE, canonicalPhase9Json(status)))
        assertTrue(sent.isEmpty())
        // Canonical and of the right schema: sent verbatim ("{}" is no valid status reply).
        assertEquals(CredentialHttpResult.InvalidResponse, api.exchange(ResetHttpOperation.STATUS, canonicalPhase9Json(status)))
        // The canonical text is passed through unchanged as the request body.
        assertEquals(canonicalPhase9Json(status), sent.single().body)
    }

    @Test
    fun ownerApprovalMustLastExactlyFiveMinutes() {
        // Builds a signed owner approval that differs only in expires_at, so each assertion
        // isolates one check.
        val approval = { expires: String -> signed(buildJsonObject {
            put("schema", "stop1984.owner-approval"); put("schema_version", 1); put("approval_id", id("apr_"))
            put("account_id_hash", "H".repeat(43)); put("authority", "telegram_mini_app_owner"); put("consumption", "single_use")
            put("subject", subject.json()); put("subject_digest", "D".repeat(43))
            put("approved_at", NOW.toString()); put("expires_at", expires)
        }) }
        // A valid approval yields its expiry instant, here NOW plus five minutes.
        assertEquals(NOW + 5.minutes, validateApprovedOwnerObject(approval((NOW + 5.minutes).toString()), subject.json(), id("apr_"), "D".repeat(43)))
        assertFailsWith<IllegalArgumentException> {
            // A different expiry is refused with IllegalArgumentException.
            validateApprovedOwnerObject(approval("2026-01-01T00:04:59Z"), subject.json(), id("apr_"), "D".repeat(43))
        }
        assertFailsWith<IllegalArgumentException> {
            // An expected approval id that differs from the one inside the object is also refused.
            validateApprovedOwnerObject(approval((NOW + 5.minutes).toString()), subject.json(), id("apr_", 'B'), "D".repeat(43))
        }
    }
}
