/*
 * Exercises the version 3 IPC codec: encoding a status request, decoding status and error replies,
 * rejecting malformed replies, and argument checks in the request builders. reply wraps a data
 * object in a successful response envelope for a given request id. decodeResponse takes the
 * expected id as its second argument.
 */
package app.stop1984.core.ipc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlinx.serialization.json.buildJsonObject

class VpnServiceIpcV3Test {
    /**
     * The byte counters and the session id are JSON strings here and decode to Long; the variant
     * below with an unquoted 12 must fail.
     */
    private val status = """{"kind":"status","state":"connected","rx_bytes":"12","tx_bytes":"34",
        "traffic_available":true,"active_transport":"trust_tunnel","traffic_session_id":"7"}"""
    private fun reply(data: String, id: String = "ui-status") =
        """{"schema_version":3,"message_type":"response","request_id":"$id","ok":true,"data":$data}"""
    private val error = """{"schema_version":3,"message_type":"response","request_id":"r1","ok":false,
        "error":{"code":"ENGINE_START_FAILED","message":"engine failed","retryable":true,"recovery":"RETRY",
        "correlation_id":"cor_${"a".repeat(22)}"}}"""

    @Test
    fun statusRequestAndReplyRoundTrip() {
        val request = VpnServiceIpcV3.statusRequest("ui-status")
        // Compared as exact text, so field order and the empty payload object are fixed.
        assertEquals("""{"schema_version":3,"message_type":"request","request_id":"ui-status","command":"status","payload":{}}""",
            VpnServiceIpcV3.encodeRequest(request).decodeToString())
        val response = VpnServiceIpcV3.decodeResponse(reply(status), "ui-status")
        val data = response.data as IpcV3ResponseData.Status
        assertEquals(ServiceState.CONNECTED, data.state)
        assertEquals(IpcV3Transport.TRUST_TUNNEL, data.activeTransport)
        assertEquals(12L, data.rxBytes)
        assertEquals(7L, data.trafficSessionId)
        val failed = VpnServiceIpcV3.decodeResponse(error, "r1").error!!
        // The compared error holds the code, retryable flag, recovery and correlation id, but not
        // the message text.
        assertEquals(IpcV3Error("ENGINE_START_FAILED", true, IpcV3Recovery.RETRY, "cor_${"a".repeat(22)}"), failed)
    }

    @Test
    fun malformedRepliesAreRejected() {
        // Each case breaks one rule: other request id, duplicate key, unknown key, number for a
        // string, wrong case in state, unknown transport, old schema version, version data
        // reporting schema 2, lower-case recovery, escaped newline in a message, data on an error,
        // non-object and empty text.
        val bad = listOf(
            reply(status, id = "other"),
            reply(status).replace("\"ok\":true", "\"ok\":true,\"ok\":true"),
            reply(status).replace("\"ok\":true", "\"ok\":true,\"extra\":1"),
            reply(status.replace("\"12\"", "12")),
            reply(status.replace("\"connected\"", "\"Connected\"")),
            reply(status.replace("trust_tunnel", "wireguard")),
            reply(status).replace("\"schema_version\":3", "\"schema_version\":2"),
            reply("""{"kind":"version","service_version":"1.0","ipc_schema_version":2}"""),
            error.replace("\"RETRY\"", "\"retry\""),
            error.replace("engine failed", "line\\nbreak"),
            error.replace("\"ok\":false", "\"ok\":false,\"data\":{}"),
            "[]",
            "",
        )
        // The expected id is r1 for the error variants, found by the r1 substring; the mismatched
        // case still expects ui-status while its body says other.
        for (text in bad) assertFails(text) { VpnServiceIpcV3.decodeResponse(text, if ("r1" in text) "r1" else "ui-status") }
    }

    @Test
    fun buildersCheckTheirArguments() {
        // Each builder or constructor rejects one bad argument: a negative count, an id with a
        // space, a final argument of 0, and a binding id that is too short.
        assertFails { VpnServiceIpcV3.diagnosticEventsRequest("r", -1) }
        assertFails { VpnServiceIpcV3.statusRequest("bad id") }
        assertFails { VpnServiceIpcV3.connectUserLocalRequest("r", IpcV3Transport.NAIVE, buildJsonObject {}, buildJsonObject {}, 0) }
        assertFails { ManagedTargetScope("adb_short", "dev", "ins_${"a".repeat(22)}") }
    }
}
