/*
 * Drives HttpAccountApi, alone and wrapped in DeviceSessionAccountApi, through a recording
 * transport that answers every request with a fixed status and body. The cases cover four things:
 * how requests are built (URL joining, JSON body fields, device-session fields), how status codes
 * and network errors map to result types, how strict client-capability parsing is, and how
 * profile-sync replies are checked against the requested credential contract. They also cover how
 * the device-link bot URL is built.
 */
package app.stop1984.core.account

import app.stop1984.core.access.AccountRole
import app.stop1984.core.access.ClientCapabilitiesPayload
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class HttpAccountApiTest {
    /**
     * Stores each request before replying, so a test can inspect what was sent even when the reply
     * is an error.
     */
    private class Recording(val reply: (AccountHttpRequest) -> AccountHttpResponse) : AccountHttpTransport {
        val requests = mutableListOf<AccountHttpRequest>()
        override suspend fun execute(request: AccountHttpRequest): AccountHttpResponse {
            requests += request
            return reply(request)
        }
        /**
         * Parses the recorded request's body as a JSON object; the request must have carried a
         * body.
         */
        fun body(index: Int = 0): JsonObject = Json.parseToJsonElement(requests[index].body!!).jsonObject
    }

    private val sessionToken = "A".repeat(43)
    private fun api(transport: AccountHttpTransport) =
        HttpAccountApi("http://127.0.0.1:1/api/app/activation/", transport, { BackendRoute.Direct }, "@bot")
    private fun status(code: Int, body: String = "{}") = Recording { AccountHttpResponse(code, body) }

    /**
     * A well-formed capability matrix: role pro, verified for 10 minutes and cached for 6 hours
     * after issue, with Room 101 and the local/routing rights granted and the managed-secret
     * rights denied.
     */
    private val capabilities = """{"version":1,"role":"pro","issued_at":"2026-01-01T12:00:00Z",
        "verified_until":"2026-01-01T12:10:00Z","cache_until":"2026-01-01T18:00:00Z","room101":true,
        "create_local_profiles":true,"edit_local_profiles":true,"edit_managed_routing":true,
        "view_managed_secrets":false,"edit_managed_connection":false,"manage_external_subscriptions":false}"""

    private fun fetch(body: String) = runBlocking {
        api(status(200, body)).fetchAccount(AccountRequest("dev", 7, "user-token"))
    }

    @Test
    fun sessionWrapperSendsDeviceSessionAndKeepsUserToken() = runBlocking {
        val transport = status(200, """{"telegram_user_id":7,"subscription":{"status":"active"}}""")
        // The wrapper takes its credentials from a lambda that returns version 1 and a
        // 43-character session token.
        val wrapped = DeviceSessionAccountApi(api(transport)) { DeviceSessionCredentials(1, sessionToken) }
        val result = wrapped.fetchAccount(AccountRequest("dev", 7, "user-token"))
        assertEquals(7L, assertIs<AccountFetchResult.Success>(result).summary.telegramUserId)
        // The wrapped request keeps the caller's user token and adds device_session_token and
        // device_session_version. The version's JSON content reads "1".
        val sent = transport.body()
        assertEquals("user-token", sent["token"]!!.let { (it as JsonPrimitive).content })
        assertEquals(sessionToken, (sent["device_session_token"] as JsonPrimitive).content)
        assertEquals("1", (sent["device_session_version"] as JsonPrimitive).content)
        // Joining "…/activation/" with "account" gives exactly one slash between them.
        assertEquals("http://127.0.0.1:1/api/app/activation/account", transport.requests[0].url)

        // If the credential lambda throws, syncProfiles fails with "device session unavailable".
        // The request count stays at 1, so no request is sent.
        val failing = DeviceSessionAccountApi(api(transport)) { error("no session") }
        assertEquals(ProfilesSyncResult.Failed("device session unavailable"),
            failing.syncProfiles(ProfilesSyncRequest("dev", 7, null)))
        assertEquals(1, transport.requests.size)
    }

    @Test
    fun accountStatusesMapToResults() = runBlocking {
        val request = AccountRequest("dev", null, "t")
        // Status mapping for fetchAccount: 401 gives InvalidSession. 404 gives Unbound only when
        // the body says unbound, and otherwise Failed("HTTP 404"). 502 and network exceptions give
        // Unreachable. 403 gives Failed.
        assertEquals(AccountFetchResult.InvalidSession, api(status(401)).fetchAccount(request))
        assertEquals(AccountFetchResult.Unbound, api(status(404, """{"unbound":true}""")).fetchAccount(request))
        assertEquals(AccountFetchResult.Failed("HTTP 404"), api(status(404)).fetchAccount(request))
        assertEquals(AccountFetchResult.Unreachable, api(status(502)).fetchAccount(request))
        assertEquals(AccountFetchResult.Failed("HTTP 403"), api(status(403)).fetchAccount(request))
        val offline = Recording { throw AccountHttpNetworkException("down", null) }
        assertEquals(AccountFetchResult.Unreachable, api(offline).fetchAccount(request))
        // A reply with 33 device entries is refused as an invalid account response, so the device
        // list has a limit below 33.
        assertEquals(AccountFetchResult.Failed("invalid account response"),
            api(status(200, """{"devices":[${List(33) { "{}" }.joinToString(",")}]}""")).fetchAccount(request))
        // logout maps a 500 to Unreachable, the same as a network failure.
        assertEquals(AccountMutationResult.Unreachable, api(status(500)).logout(AccountDeviceRequest("dev", 7, null)))
    }

    @Test
    fun clientCapabilitiesAreParsedStrictly() {
        // A body holding only client_capabilities still succeeds: the session counts as enrolled
        // and the subscription status defaults to "none".
        val known = assertIs<AccountFetchResult.Success>(fetch("""{"client_capabilities":$capabilities}""")).summary
        assertEquals(AccountRole.PRO, assertIs<ClientCapabilitiesPayload.Known>(known.clientCapabilities).capabilities.role)
        assertTrue(known.deviceSessionEnrolled)
        assertEquals("none", known.subscription.status)
        fun payloadOf(json: String) = assertIs<AccountFetchResult.Success>(fetch("""{"client_capabilities":$json}""")).summary.clientCapabilities
        // Each variant changes one detail from the valid matrix and must come back Invalid: a
        // string version, an unknown key, a capitalised role, fractional seconds, and a boolean
        // sent as a string.
        assertEquals(ClientCapabilitiesPayload.Invalid, payloadOf(capabilities.replace("\"version\":1", "\"version\":\"1\"")))
        assertEquals(ClientCapabilitiesPayload.Invalid, payloadOf(capabilities.replace("{\"version\"", "{\"extra\":1,\"version\"")))
        assertEquals(ClientCapabilitiesPayload.Invalid, payloadOf(capabilities.replace("\"pro\"", "\"Pro\"")))
        assertEquals(ClientCapabilitiesPayload.Invalid, payloadOf(capabilities.replace("12:10:00Z", "12:10:00.5Z")))
        assertEquals(ClientCapabilitiesPayload.Invalid, payloadOf(capabilities.replace("\"room101\":true", "\"room101\":\"true\"")))
        // With no client_capabilities key at all, the payload is Missing rather than Invalid.
        assertEquals(ClientCapabilitiesPayload.Missing,
            assertIs<AccountFetchResult.Success>(fetch("{}")).summary.clientCapabilities)
    }

    @Test
    fun profileSyncChecksCredentialSource() = runBlocking {
        val envelope = """{"credential_source":"managed_envelope","subscription":{"status":"active"},
            "profiles":[{"label":"A","uri":"stop1984://x","managed_label":"Main"}]}"""
        // The credential-free request asks for envelope profiles. Its body carries
        // credential_target_contract_version "2".
        val freeRequest = ProfilesSyncRequest("dev", 7, null, credentialFreeProfiles = true)
        val transport = status(200, envelope)
        val ok = assertIs<ProfilesSyncResult.Success>(api(transport).syncProfiles(freeRequest))
        // Envelope profiles keep their source and managed label.
        assertEquals(ProfileCredentialSource.MANAGED_ENVELOPE, ok.profiles.single().credentialSource)
        assertEquals("Main", ok.profiles.single().managedLabel)
        assertEquals("2", (transport.body()["credential_target_contract_version"] as JsonPrimitive).content)

        val legacyRequest = ProfilesSyncRequest("dev", 7, null)
        val invalid = ProfilesSyncResult.Failed("invalid profiles response")
        // The same envelope reply is invalid for a legacy request. It is also invalid for a
        // credential-free request when managed_label is missing.
        assertEquals(invalid, api(status(200, envelope)).syncProfiles(legacyRequest))
        assertEquals(invalid, api(status(200, envelope.replace(",\"managed_label\":\"Main\"", ""))).syncProfiles(freeRequest))
        // Two profiles that share one managed_label are refused.
        assertEquals(invalid, api(status(200, """{"profiles":[{"uri":"a","managed_label":"M"},{"uri":"b","managed_label":"M"}]}"""))
            .syncProfiles(legacyRequest))
        // A blank label becomes "profile", an empty URI is accepted, and the result's source is
        // LEGACY_PLAINTEXT.
        val legacy = assertIs<ProfilesSyncResult.Success>(
            api(status(200, """{"profiles":[{"label":" ","uri":""}]}""")).syncProfiles(legacyRequest))
        assertEquals("profile", legacy.profiles.single().label)
        assertEquals(ProfileCredentialSource.LEGACY_PLAINTEXT, legacy.credentialSource)
        // With no user id and a blank token, the call fails before any reply is used.
        assertEquals(ProfilesSyncResult.Failed("user_id or token is required"),
            api(transport).syncProfiles(ProfilesSyncRequest("dev", null, " ")))
    }

    @Test
    fun deviceLinkBuildsBotLink() = runBlocking {
        // The returned code becomes the bot start link "link_<code>". A 503 here is Failed, not
        // Unreachable.
        val result = api(status(200, """{"code":"abc"}""")).startDeviceLink(DeviceLinkStartRequest("dev", "windows", "PC"))
        assertEquals(DeviceLinkStartResult.Success("abc", "https://t.me/bot?start=link_abc"), result)
        assertEquals(DeviceLinkStartResult.Failed("HTTP 503"),
            api(status(503)).startDeviceLink(DeviceLinkStartRequest("dev", "windows", "PC")))
    }
}
