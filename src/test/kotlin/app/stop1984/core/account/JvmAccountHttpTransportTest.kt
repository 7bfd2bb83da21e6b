/*
 * Runs JvmAccountHttpTransport against a JDK HttpServer on an ephemeral loopback port. One handler
 * echoes the method, content type and body with status 418. The other streams 2048 bytes with no
 * declared length. The cases check that any status comes back as a plain response, that the
 * response-size limit is inclusive, and that a port with no listener raises
 * AccountHttpNetworkException.
 */
package app.stop1984.core.account

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class JvmAccountHttpTransportTest {
    /**
     * Port 0 lets the OS choose a free port, which the request builder then reads from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/echo") { exchange ->
            val sent = exchange.requestBody.readAllBytes().decodeToString()
            val reply = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Content-Type")} $sent".encodeToByteArray()
            exchange.sendResponseHeaders(418, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        createContext("/big") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(ByteArray(2048) { 'x'.code.toByte() }) }
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    private fun request(path: String, port: Int = server.address.port, maxResponseBytes: Int = 1024) = AccountHttpRequest(
        method = "POST",
        url = "http://127.0.0.1:$port$path",
        body = """{"a":1}""",
        headers = mapOf("Content-Type" to "application/json"),
        connectTimeoutMillis = 2_000,
        readTimeoutMillis = 2_000,
        route = BackendRoute.Direct,
        maxResponseBytes = maxResponseBytes,
    )

    @Test
    fun returnsStatusAndBodyForAnyStatus() = runBlocking {
        val response = JvmAccountHttpTransport().execute(request("/echo"))
        assertEquals(AccountHttpResponse(418, """POST application/json {"a":1}"""), response)
        // A path with no handler still returns its 404 status instead of throwing.
        assertEquals(404, JvmAccountHttpTransport().execute(request("/missing")).statusCode)
    }

    @Test
    fun oversizeBodiesAndDeadPortsAreNetworkFailures() {
        runBlocking {
            // A body of exactly maxResponseBytes is accepted; one byte over fails as a network
            // error.
            assertEquals(2048, JvmAccountHttpTransport().execute(request("/big", maxResponseBytes = 2048)).body.length)
            assertFailsWith<AccountHttpNetworkException> { JvmAccountHttpTransport().execute(request("/big", maxResponseBytes = 2047)) }
            // Binds a loopback port and closes it at once, leaving a port where connecting should
            // be refused.
            val closed = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
            assertFailsWith<AccountHttpNetworkException> { JvmAccountHttpTransport().execute(request("/echo", port = closed)) }
        }
    }
}
