/*
 * Checks DesktopManagedTransitionBroker, which turns connect and rollback calls into VPN service
 * IPC v3 requests and maps each reply to a CredentialBrokerResult. One broker lambda records the
 * requests and answers by command name, so the test can check command names, payload keys and
 * mapped values. The other brokers pass encoded requests to VpnServiceStandIn.handle and check the
 * rejection codes it returns.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.CredentialBrokerResult
import app.stop1984.core.credential.ManagedProfilesBinding
import app.stop1984.core.ipc.IpcV3Request
import app.stop1984.core.ipc.ServiceState
import app.stop1984.core.ipc.VpnServiceIpcV3
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import stubs.vpnservice.VpnServiceStandIn

class DesktopManagedTransitionBrokerIpcTest {
    /**
     * Parses literal text into a JsonObject; the cast fails for anything other than an object.
     */
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
    private val bundle = json("""{"delivery_mode":"envelope_enforced"}""")
    private val policy = json("""{"lan_bypass":false}""")
    private val keyset = json("""{"schema":"stop1984.profile-keyset"}""")
    private val receipt = json("""{"operation":"rollback"}""")
    /**
     * A prefix followed by 22 characters, the same shape used for the other ids in this file.
     */
    private val connectionId = "con_" + "A".repeat(22)

    @Test
    fun connectManagedAndFinalizeRollbackSendTheirCommandsAndMapTheReplies() = runBlocking {
        val sent = mutableListOf<IpcV3Request>()
        // Builds a successful v3 response that echoes the request's id and embeds the given data
        // object.
        fun reply(request: IpcV3Request, data: String) =
            """{"schema_version":3,"message_type":"response","request_id":"${request.requestId}","ok":true,"data":$data}"""
        val broker = DesktopManagedTransitionBroker { request ->
            sent += request
            Result.success(
                if (request.command == "connect_managed") {
                    // Byte counters are sent as strings; the state maps to
                    // ServiceState.CONNECTING.
                    reply(request, """{"kind":"status","state":"connecting","rx_bytes":"0","tx_bytes":"0","traffic_available":true}""")
                } else {
                    reply(request, """{"kind":"managed_delivery_operation","operation":"rollback","transition_id":"trs_${"B".repeat(22)}","delivery_mode":"legacy_plaintext"}""")
                },
            )
        }
        val connected = broker.connectManaged(connectionId, bundle, policy)
        assertEquals(ServiceState.CONNECTING, (connected as CredentialBrokerResult.Success).value.state)
        val rolledBack = broker.finalizeRollback(keyset, receipt)
        assertEquals("trs_" + "B".repeat(22), (rolledBack as CredentialBrokerResult.Success).value.transitionId)
        // Each call sends exactly one request, in call order, under the command names shown.
        assertEquals(listOf("connect_managed", "managed_delivery_finalize_rollback"), sent.map { it.command })
        // connectManaged sends its three arguments unchanged under connection_id, bundle and
        // local_policy. finalizeRollback sends its two under profile_keyset and rollback_receipt.
        assertEquals(JsonObject(mapOf("connection_id" to JsonPrimitive(connectionId), "bundle" to bundle, "local_policy" to policy)), sent[0].payload)
        assertEquals(JsonObject(mapOf("profile_keyset" to keyset, "rollback_receipt" to receipt)), sent[1].payload)

        // The VPN service (here its stand-in, which holds no managed authority or credential key) refuses both.
        val standIn = VpnServiceStandIn()
        // Requests go through the real v3 encoder and the reply bytes are decoded as text, so both
        // directions of the codec are exercised.
        val refused = DesktopManagedTransitionBroker { request ->
            Result.success(standIn.handle(VpnServiceIpcV3.encodeRequest(request)).decodeToString())
        }
        // Each service refusal becomes Rejected carrying the service's error code.
        assertEquals("MANAGED_TARGET_AUTHORITY_ABSENT", (refused.connectManaged(connectionId, bundle, policy) as CredentialBrokerResult.Rejected).code)
        assertEquals("CREDENTIAL_KEY_NOT_FOUND", (refused.finalizeRollback(keyset, receipt) as CredentialBrokerResult.Rejected).code)
    }

    @Test
    fun aProfileIdThatTheAuthorityStatusAcceptsCanBeConnected() = runBlocking {
        val standIn = VpnServiceStandIn()
        val broker = DesktopManagedTransitionBroker { request ->
            Result.success(standIn.handle(VpnServiceIpcV3.encodeRequest(request)).decodeToString())
        }
        // Each binding id follows the prefix-plus-22-characters shape.
        val binding = ManagedProfilesBinding("device-1", "adb_" + "a".repeat(22), "ilg_" + "l".repeat(22), "ins_" + "i".repeat(22), "key_" + "k".repeat(22))
        // "#" is allowed in a listed profile id, so the request is sent and the service answers.
        val result = broker.connect(binding, "D".repeat(43), "work#2", policy)
        // A Rejected carrying the service's code, rather than a local failure, shows the request
        // passed the client's own checks.
        assertEquals("MANAGED_TARGET_AUTHORITY_ABSENT", (result as CredentialBrokerResult.Rejected).code)
    }
}
