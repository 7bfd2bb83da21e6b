/*
 * Checks two target-only credential pieces against fakes: the managed-profiles HTTP client, whose
 * transport records every request and returns whatever reply the test currently holds, and the
 * file-backed prepare-intent store, wrapped in a byte-flipping protector. The fetch test parses
 * the single sent body and rebuilds the expected request context from the request_authority object
 * in it. It then swaps the reply to check how status and body failures map. The store test saves,
 * reloads through a fresh instance and clears.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.device.DeviceSessionSecretProtector
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TargetOnlyProfilesAndIntentStoreTest {
    /**
     * The binding's fourth id, prefixed ins_, is the installation id that the fetch test expects
     * to find inside request_authority.
     */
    private val binding = ManagedProfilesBinding("dev-1", id("adb_"), id("ilg_"), id("ins_"), id("key_"))
    private val auth = CredentialDeviceAuth("dev-1", DeviceSessionCredentials(1, TOKEN))
    /**
     * Shared by both tests: fetch must send its toJsonObject form as execution_capabilities, and
     * the prepare request is built from it.
     */
    private val capabilities = TargetOnlyExecutionCapabilities(
        2, "windows", 786432, 131072, 2, true, 1,
        listOf(TargetOnlyPluginGraphContract(id("tgr_"), 1, "windows.naive")),
        listOf(TargetOnlyPluginDescriptorContract("naive", 1, "naive.spec", 1)),
    )

    @Test
    fun fetchBindsTheReplyToTheRequestAuthoritySent() = runBlocking {
        // A var so later steps can swap the answer without rebuilding the client; this body is a
        // minimal success reply whose signed payload is marked credential_target_only.
        var reply = AccountHttpResponse(
            200,
            """{"schema_version":1,"message_type":"profiles_v2_response","freshness_proof":{},"bundle":{"schema_version":2,""" +
                """"signature":"${"S".repeat(86)}","signed_transcript":{"signature_algorithm":"Ed25519","signing_key_id":"${id("psk_")}",""" +
                """"payload":{"credential_target_only":true,"delivery_mode":"legacy_plaintext","bundle_id":"${id("bnd_")}","bundle_revision":3}}}}""",
        )
        val sent = mutableListOf<AccountHttpRequest>()
        val api = HttpTargetOnlyManagedProfilesApi(
            apiBaseUrl = "https://backend.test/api/activation",
            transport = object : AccountHttpTransport {
                // Returns the current reply and records the request, so sent.single() below proves
                // the first fetch sent exactly one request.
                override suspend fun execute(request: AccountHttpRequest) = reply.also { sent += request }
            },
            idGenerator = { TargetOnlyFreshnessIds(id("pfr_"), "N".repeat(43)) },
            managedDigest = DesktopManagedTransitionDigest,
            executionCapabilitiesProvider = object : TargetOnlyExecutionCapabilitiesProvider {
                override suspend fun current() = capabilities
            },
        )
        val response = assertIs<TargetOnlyProfilesResult.Success>(api.fetch(auth, binding)).response
        val body = Json.parseToJsonElement(sent.single().body!!).jsonObject
        val authority = body.getValue("request_authority").jsonObject
        // The third context field must equal the digest of the canonical JSON of the
        // request_authority actually sent, which binds the reply to that exact request.
        assertEquals(
            TargetOnlyProfilesRequestContext(
                id("pfr_"), "N".repeat(43),
                DesktopManagedTransitionDigest.sha256Base64Url(canonicalPhase9Json(authority).encodeToByteArray()),
            ),
            response.context,
        )
        assertEquals(id("ins_"), authority.getValue("installation_id").jsonPrimitive.content)
        assertEquals(capabilities.toJsonObject(), body["execution_capabilities"])
        // A 503 maps to Unreachable, not to InvalidResponse.
        reply = AccountHttpResponse(503, "")
        assertEquals(TargetOnlyProfilesResult.Unreachable, api.fetch(auth, binding))
        // reply still holds the 503 reply here, so the new 200 body is only the letter x, which
        // cannot parse as JSON.
        reply = AccountHttpResponse(200, reply.body + "x")
        assertEquals(TargetOnlyProfilesResult.InvalidResponse, api.fetch(auth, binding))
    }

    @Test
    fun prepareIntentSurvivesReloadAndIsStoredProtected() {
        val path = Files.createTempDirectory("intent").resolve("intent.bin")
        // Test protector: XOR with one fixed byte undoes itself, so unprotect simply calls
        // protect, and the file never holds the plain bytes.
        val xor = object : DeviceSessionSecretProtector {
            override fun protect(plainText: ByteArray) = ByteArray(plainText.size) { (plainText[it].toInt() xor 0x5a).toByte() }
            override fun unprotect(cipherText: ByteArray) = protect(cipherText)
        }
        val store = DesktopTargetOnlyPrepareIntentStore(path, xor)
        // A file that does not exist yet loads as null instead of failing.
        assertNull(store.load())
        val request = TargetOnlyManagedPrepareRequest.create(auth, "prep_1", capabilities, DesktopManagedTransitionDigest)
        val intent = TargetOnlyPrepareIntent(binding, NOW, request).withPrepared(
            TargetOnlyManagedDeliveryPrepared(id("trs_"), id("bnd_"), "D".repeat(43), NOW, signed()),
        )
        store.save(intent)
        // A plain substring search over the raw file bytes must not find the session token text.
        assertFalse(Files.readAllBytes(path).decodeToString().contains(TOKEN))
        // A second store instance reads the file back, so the round trip has to go through the
        // file itself.
        val loaded = DesktopTargetOnlyPrepareIntentStore(path, xor).load()!!
        assertEquals(intent.prepared, loaded.prepared)
        assertEquals(request.requestDigest, loaded.request.requestDigest)
        // Saving null removes the intent, and the next load returns null again.
        store.save(null)
        assertNull(store.load())
    }
}
