/*
 * Checks how DesktopRolloutAdmissionBroker maps VPN service IPC v3 outcomes. A service error
 * becomes Rejected with its code, and a malformed or wrong-kind reply becomes InvalidResponse. A
 * transport failure becomes Unavailable, and a null account id throws before any request is built.
 * The trailing lambda supplies the account id; 42L is used wherever a request should go out.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.CredentialBrokerResult
import app.stop1984.core.credential.RolloutAdmissionKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import stubs.vpnservice.VpnServiceStandIn

class DesktopRolloutAdmissionBrokerIpcTest {
    private val standIn = VpnServiceStandIn()
    private val service = DesktopVpnServiceV3Client { request ->
        Result.success(standIn.handle(app.stop1984.core.ipc.VpnServiceIpcV3.encodeRequest(request)).decodeToString())
    }

    @Test
    fun serviceRefusalIsRejectedAndBrokenRepliesAreInvalid() = runBlocking {
        // VpnServiceStandIn refuses the enrollment challenge with CREDENTIAL_KEY_NOT_FOUND, which
        // reaches the caller as Rejected.
        val rejected = DesktopRolloutAdmissionBroker(service) { 42L }.challenge(RolloutAdmissionKind.ENROLLMENT, "device-1")
        assertEquals("CREDENTIAL_KEY_NOT_FOUND", (rejected as CredentialBrokerResult.Rejected).code)
        // ok:false without an error object, and ok:true with data of another kind, are invalid.
        val noError = DesktopRolloutAdmissionBroker({ request ->
            Result.success("""{"schema_version":3,"message_type":"response","request_id":"${request.requestId}","ok":false}""")
        }) { 42L }
        assertEquals(CredentialBrokerResult.InvalidResponse, noError.challenge(RolloutAdmissionKind.PREPARE, "device-1"))
        val otherKind = DesktopRolloutAdmissionBroker({ request ->
            Result.success(
                """{"schema_version":3,"message_type":"response","request_id":"${request.requestId}","ok":true,""" +
                    """"data":{"kind":"version","service_version":"1.0.0","ipc_schema_version":3}}""",
            )
        }) { 42L }
        // A well-formed success carrying the wrong data kind is treated like a broken reply.
        assertEquals(CredentialBrokerResult.InvalidResponse, otherKind.verify(Json.parseToJsonElement("{}").jsonObject))
        // A Result.failure from the client maps to Unavailable, not InvalidResponse.
        assertEquals(
            CredentialBrokerResult.Unavailable,
            DesktopRolloutAdmissionBroker({ Result.failure(IllegalStateException()) }) { 42L }
                .challenge(RolloutAdmissionKind.ENFORCE, "device-1"),
        )
        // Without a positive account id no request is built at all.
        assertFailsWith<IllegalArgumentException> {
            // A null account id makes challenge throw IllegalArgumentException.
            DesktopRolloutAdmissionBroker(service) { null }.challenge(RolloutAdmissionKind.ENROLLMENT, "device-1")
        }
        // Unit makes runBlocking, and so the test method, return Unit instead of the exception
        // returned by assertFailsWith. JUnit only runs test methods that return void.
        Unit
    }
}
