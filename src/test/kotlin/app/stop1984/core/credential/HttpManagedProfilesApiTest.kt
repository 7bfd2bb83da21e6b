/*
 * Checks HttpManagedProfilesApi.fetch through one scripted transport whose reply the test swaps
 * between calls. The first call confirms that the request carries the desktop execution
 * capabilities under execution_capabilities. Each later reply checks how a failure maps onto
 * ManagedProfilesResult.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.DeviceSessionCredentials
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class HttpManagedProfilesApiTest {
    @Test
    fun fetchAdvertisesTheDesktopCapabilitiesAndMapsFailures() = runBlocking {
        // Starts as a 500 reply, which the test expects fetch to report as Unreachable.
        var reply = AccountHttpResponse(500, "{}")
        val sent = mutableListOf<AccountHttpRequest>()
        val api = HttpManagedProfilesApi(
            "https://backend.test/api/activation",
            object : AccountHttpTransport {
                override suspend fun execute(request: AccountHttpRequest) = reply.also { sent += request }
            },
            DesktopExecutionCapabilitiesProvider,
        )
        val auth = CredentialDeviceAuth("dev-1", DeviceSessionCredentials(1, TOKEN))
        val binding = ManagedProfilesBinding("dev-1", id("adb_"), id("ilg_"), id("ins_"), id("key_"))
        assertEquals(ManagedProfilesResult.Unreachable, api.fetch(auth, binding))
        // The capabilities sent must equal the provider's current value rendered as JSON.
        assertEquals(
            DesktopExecutionCapabilitiesProvider.current().toJsonObject(),
            Json.parseToJsonElement(sent.single().body!!).jsonObject["execution_capabilities"],
        )
        val error = """{"schema_version":1,"message_type":"error","error":{"code":"SUBSCRIPTION_INACTIVE",""" +
            """"message":"No plan","retryable":false,"recovery":"REFRESH_ACCOUNT","correlation_id":"${id("cor_")}"}}"""
        reply = AccountHttpResponse(403, error)
        // A well-formed error envelope keeps its code, retryable flag and recovery in Rejected.
        assertEquals(ManagedProfilesResult.Rejected("SUBSCRIPTION_INACTIVE", false, "REFRESH_ACCOUNT"), api.fetch(auth, binding))
        // A retryable field given as the string "false" instead of a boolean invalidates the
        // envelope.
        reply = AccountHttpResponse(403, error.replace("\"retryable\":false", "\"retryable\":\"false\""))
        assertEquals(ManagedProfilesResult.InvalidResponse, api.fetch(auth, binding))
        // A reply with status 200 but schema version 2 is refused.
        reply = AccountHttpResponse(200, "{\"schema_version\":2}")
        assertEquals(ManagedProfilesResult.InvalidResponse, api.fetch(auth, binding))
    }
}
