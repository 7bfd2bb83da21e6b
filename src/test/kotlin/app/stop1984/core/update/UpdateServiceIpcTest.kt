/*
 * Checks the JSON codec in UpdateServiceIpc. prepareRequest encodes to snake_case keys in a fixed
 * order with schema version 1. UpdateIpcResponse decoding fills an absent byte total with 0 and
 * throws on the malformed replies shown.
 */
package app.stop1984.core.update

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

class UpdateServiceIpcTest {
    @Test
    fun requestsEncodeAndRepliesDecodeStrictly() {
        assertEquals("""{"schema_version":1,"request_id":"u1","command":"prepare"}""",
            UpdateServiceIpc.json.encodeToString(UpdateIpcRequest.serializer(), UpdateServiceIpc.prepareRequest("u1")))
        val reply = UpdateServiceIpc.json.decodeFromString(UpdateIpcResponse.serializer(),
            """{"schema_version":1,"request_id":"u1","ok":true,"state":"up_to_date","service_version":"1.2.0"}""")
        assertEquals(UpdateState.UP_TO_DATE, reply.state)
        // total_bytes is absent from the reply, so it decodes as 0.
        assertEquals(0L, reply.totalBytes)
        // Both rejected replies also lack schema_version and request_id. The first adds an unknown
        // key; the second spells the state in upper case where accepted replies use lower snake
        // case.
        assertFails { UpdateServiceIpc.json.decodeFromString(UpdateIpcResponse.serializer(), """{"ok":true,"state":"ready","x":1}""") }
        assertFails { UpdateServiceIpc.json.decodeFromString(UpdateIpcResponse.serializer(), """{"ok":true,"state":"READY"}""") }
    }
}
