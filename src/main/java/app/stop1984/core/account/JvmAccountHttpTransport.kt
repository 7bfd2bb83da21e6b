/*
 * The program's HTTP client for backend calls, on the JDK's HttpURLConnection. It goes direct or
 * through the request's SOCKS route, applies the request's timeouts, returns status and body for
 * any status, and reads at most maxResponseBytes. Every I/O failure, and a larger body, becomes
 * AccountHttpNetworkException.
 */
package app.stop1984.core.account

import java.io.IOException
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JvmAccountHttpTransport : AccountHttpTransport {
    /**
     * The whole exchange runs on Dispatchers.IO because HttpURLConnection blocks. Connecting,
     * writing the body and reading the reply all sit inside one try, so an IOException from any of
     * these steps reaches the single wrap below.
     */
    override suspend fun execute(request: AccountHttpRequest): AccountHttpResponse = withContext(Dispatchers.IO) {
        try {
            val proxy = when (val route = request.route) {
                BackendRoute.Direct -> Proxy.NO_PROXY
                is BackendRoute.Socks -> {
                    // The JDK asks the default Authenticator for SOCKS5 user and password.
                    if (route.username != null) SocksCredentials.register(route)
                    Proxy(Proxy.Type.SOCKS, InetSocketAddress(route.host, route.port))
                }
            }
            // Passing Proxy.NO_PROXY for a direct route makes this connection skip the JVM's
            // system proxy selector.
            val connection = URL(request.url).openConnection(proxy) as HttpURLConnection
            try {
                connection.requestMethod = request.method
                connection.connectTimeout = request.connectTimeoutMillis
                connection.readTimeout = request.readTimeoutMillis
                // With caching off, the JDK never answers from a response cache, so every call
                // reaches the server.
                connection.useCaches = false
                request.headers.forEach(connection::setRequestProperty)
                request.body?.let { body ->
                    connection.doOutput = true
                    // The body is sent as UTF-8. doOutput is set first because the connection
                    // refuses an output stream without it.
                    connection.outputStream.use { it.write(body.encodeToByteArray()) }
                }
                // Reading responseCode sends the request and waits for the status line. The status
                // decides which stream holds the body.
                val status = connection.responseCode
                // For 4xx and 5xx statuses inputStream throws, so the body is taken from
                // errorStream. errorStream may be null when there is no body, and that gives an
                // empty array.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                // The read asks for one byte past the limit so that a body exactly at the limit
                // can be told apart from a larger one. With a limit of 100, a 100-byte body passes
                // and a 101-byte read throws.
                val bytes = stream?.use { it.readNBytes(request.maxResponseBytes + 1) } ?: ByteArray(0)
                if (bytes.size > request.maxResponseBytes) throw IOException("response exceeds ${request.maxResponseBytes} bytes")
                // decodeToString uses its default mode here, which replaces malformed UTF-8
                // sequences instead of throwing.
                AccountHttpResponse(status, bytes.decodeToString())
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // The message carries only the method and the exception's class name, not the URL or
            // the body.
            throw AccountHttpNetworkException("HTTP ${request.method} failed: ${e.javaClass.simpleName}", e)
        }
    }

    /**
     * This is a single JVM-wide Authenticator. It holds one credential per SOCKS proxy, keyed by
     * "host:port", and registering the same proxy again replaces its entry.
     */
    private object SocksCredentials : Authenticator() {
        private val byProxy = ConcurrentHashMap<String, PasswordAuthentication>()

        fun register(route: BackendRoute.Socks) {
            byProxy[key(route.host, route.port)] = PasswordAuthentication(route.username, route.password.orEmpty().toCharArray())
            // The first registration makes this object the process's default Authenticator. The
            // identity check skips the call once it already is.
            if (Authenticator.getDefault() !== this) Authenticator.setDefault(this)
        }

        /**
         * Only SOCKS challenges are answered, and other authentication requests get null. The
         * lookup must build the same "host:port" key that register used; a null requesting host
         * becomes "".
         */
        override fun getPasswordAuthentication(): PasswordAuthentication? =
            if (requestingProtocol?.startsWith("SOCKS") == true) byProxy[key(requestingHost ?: "", requestingPort)] else null

        private fun key(host: String, port: Int) = "$host:$port"
    }
}
