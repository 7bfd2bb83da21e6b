/*
 * Stand-in for the vendor's activation backend (device sign-in, pairing through the Telegram bot,
 * billing and config delivery), which cannot be had here. It serves, over HTTPS on a loopback
 * port with a certificate made at start by the JDK's keytool, only the endpoints the program
 * calls and only the fields it reads, computing each answer from the requests: device
 * registration and sessions, pairing (approved or denied through approve/deny, which stand for
 * the owner's tap in Telegram), account, device link, logout, temporary access (a TrustTunnel
 * profile URI in ProfileCodec's format, bound to the asking device, one grant a month) and
 * /debug/logs (lines kept in memory, in DIR/debug-logs.txt and on stdout). Billing answers unpaid:
 * no subscription and the standard role; only a test may subclass Billing to answer paid.
 * Credential enrolment, managed profiles v2, managed delivery and rollout admissions answer with
 * the backend's error envelope (session, binding or subscription missing).
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/** Billing as the backend reports it: unpaid. Only test code may override it. */
open class Billing {
    open fun paid(telegramUserId: Long): Boolean = false
}

class BackendStandIn private constructor(
    private val server: HttpsServer,
    val directory: Path,
    val trustStore: Path,
    val sslContext: SSLContext,
    private val billing: Billing,
    private val trustTunnelEndpoint: String,
    private val debugLogToken: String?,
    private val events: (String) -> Unit,
) {
    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}/api/app/activation"

    private class Device(val token: String, var userId: Long? = null, var temporaryMonth: String? = null)
    private class Pairing(val id: String, val deviceId: String, val shortCode: String, val expiresAt: Instant, var status: String)

    private val lock = Any()
    private val random = SecureRandom()
    private val devices = HashMap<String, Device>()
    private val pairings = HashMap<String, Pairing>()
    private val links = HashMap<String, String>()
    private val batches = HashSet<String>()
    private val lines = ArrayList<String>()
    private val logFile = directory.resolve("debug-logs.txt")

    /** Debug log lines received so far. */
    val logLines: List<String> get() = synchronized(lock) { lines.toList() }

    /** Approves a pairing short code or device link code as Telegram user [telegramUserId]. */
    fun approve(code: String, telegramUserId: Long = 100_001L): Boolean = decide(code, telegramUserId)

    fun deny(code: String): Boolean = decide(code, null)

    fun stop() = server.stop(0)

    private fun decide(code: String, userId: Long?): Boolean = synchronized(lock) {
        links.remove(code)?.let { deviceId ->
            if (userId != null) devices[deviceId]?.userId = userId
            return userId != null
        }
        val pairing = pairings.values.firstOrNull { it.shortCode == code && it.status == "pending" } ?: return false
        expire(pairing)
        if (pairing.status != "pending") return false
        pairing.status = if (userId != null) "approved" else "denied"
        if (userId != null) devices[pairing.deviceId]?.userId = userId
        true
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as? JsonObject
            if (exchange.requestMethod != "POST" || request == null) {
                400 to error("INVALID_REQUEST")
            } else {
                val path = exchange.requestURI.path
                synchronized(lock) {
                    when {
                        path.startsWith(BOOTSTRAP) -> bootstrap(path.removePrefix(BOOTSTRAP), request)
                        path.startsWith(ACTIVATION) -> activation(path.removePrefix(ACTIVATION), request, exchange)
                        else -> 404 to JsonObject(emptyMap())
                    }
                }
            }
        } catch (_: Exception) {
            400 to error("INVALID_REQUEST")
        }
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun bootstrap(path: String, request: JsonObject): Pair<Int, JsonObject> {
        val deviceId = request.text("device_id")
        val token = request.text("device_session_token")
        val validSession = request.text("device_session_version") == "1" && TOKEN.matches(token) && deviceId.isNotBlank()
        if (!validSession) return 401 to code("invalid_device_session")
        if (path == "/register") {
            val known = devices[deviceId]
            if (known != null && known.token != token) return 409 to code("device_session_conflict")
            if (known == null) devices[deviceId] = Device(token)
            return 200 to buildJsonObject { put("created", known == null) }
        }
        val device = devices[deviceId] ?: return 404 to code("provisional_not_found")
        if (device.token != token) return 401 to code("invalid_device_session")
        return when (path) {
            "/temp/exchange" -> {
                val month = YearMonth.now(ZoneOffset.UTC).toString()
                if (device.temporaryMonth == month) return 403 to code("temporary_quota_exceeded")
                device.temporaryMonth = month
                200 to buildJsonObject { put("profile", temporaryProfileUri(deviceId)) }
            }
            "/pair/start" -> {
                val pairToken = randomId(32)
                val pairing = Pairing(
                    id = "pair_" + randomId(16),
                    deviceId = deviceId,
                    shortCode = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString(""),
                    expiresAt = Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS),
                    status = "pending",
                )
                pairings[pairing.id] = pairing
                events("pairing ${pairing.shortCode} started by device $deviceId; approve it with: approve ${pairing.shortCode}")
                200 to snapshot(pairing, buildJsonObject {
                    put("short_code", pairing.shortCode)
                    put("qr_payload", "https://pairing.example/pair/$pairToken")
                    put("telegram_url", "https://t.me/pairing_example_bot?start=pair_$pairToken")
                })
            }
            "/pair/status", "/pair/cancel" -> {
                val pairing = pairings[request.text("pairing_id")]?.takeIf { it.deviceId == deviceId }
                    ?: return 404 to code("pairing_not_found")
                expire(pairing)
                when {
                    pairing.status == "expired" -> 410 to code("pairing_expired")
                    path == "/pair/status" -> 200 to snapshot(pairing)
                    pairing.status != "pending" -> 409 to buildJsonObject { put("code", "pairing_not_pending"); put("status", pairing.status) }
                    else -> 200 to snapshot(pairing.apply { status = "cancelled" })
                }
            }
            else -> 404 to JsonObject(emptyMap())
        }
    }

    private fun activation(path: String, request: JsonObject, exchange: HttpExchange): Pair<Int, JsonObject> {
        val auth = request["auth"] as? JsonObject ?: request
        val deviceId = auth.text("device_id")
        val device = devices[deviceId]?.takeIf {
            auth.text("device_session_version") == "1" && it.token == auth.text("device_session_token")
        }
        if (path == "/debug/logs") return debugLogs(request, device, exchange.requestHeaders.getFirst("X-Stop1984-Debug-Token"))
        device ?: return 401 to error("DEVICE_SESSION_INVALID", "REAUTHENTICATE")
        val userId = device.userId
        // A user id or token sent for another account means this device is not bound to it.
        val bound = userId != null && request.text("user_id").let { it.isEmpty() || it == userId.toString() }
        return when (path) {
            "/account/device/link/start" -> {
                val code = randomId(6).uppercase()
                links[code] = deviceId
                events("device link $code started by device $deviceId; approve it with: approve $code")
                200 to buildJsonObject { put("code", code) }
            }
            "/account" -> if (bound) 200 to account(userId!!, deviceId) else 404 to buildJsonObject { put("unbound", true) }
            "/profiles" -> if (bound) 200 to profiles(userId!!, deviceId, request.text("credential_free_profiles") == "true")
                else 404 to buildJsonObject { put("unbound", true) }
            "/account/logout" -> 200 to JsonObject(emptyMap()).also { device.userId = null }
            in CREDENTIAL_PATHS -> when {
                !bound -> 403 to error("ACCOUNT_NOT_BOUND", "REFRESH_ACCOUNT")
                !billing.paid(userId!!) -> 403 to error("SUBSCRIPTION_REQUIRED", "REFRESH_ACCOUNT")
                else -> 403 to error("ROLLOUT_ENROLLMENT_NOT_ADMITTED", "RETRY", retryable = true)
            }
            else -> 404 to JsonObject(emptyMap())
        }
    }

    private fun debugLogs(request: JsonObject, device: Device?, debugToken: String?): Pair<Int, JsonObject> {
        if (device == null && (debugLogToken == null || debugToken != debugLogToken)) return 401 to code("unauthorized")
        val batch = listOf("device_id", "session_id", "batch_seq").joinToString("/") { request.text(it) }
        if (!batches.add(batch)) return 200 to buildJsonObject { put("status", "duplicate") }
        val received = request.getValue("lines").jsonArray.map { "[$batch] " + (it as JsonPrimitive).content }
        lines += received
        Files.write(logFile, received, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        received.forEach { events("debug log $it") }
        return 200 to buildJsonObject { put("status", "ok") }
    }

    private fun account(userId: Long, deviceId: String): JsonObject {
        val paid = billing.paid(userId)
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val userDevices = devices.filterValues { it.userId == userId }.keys.sorted()
        return buildJsonObject {
            put("telegram_user_id", userId)
            put("display_name", "Telegram user $userId")
            put("handle", "user$userId")
            put("initials", "TU")
            put("windows_count", userDevices.size)
            put("windows_limit", 3)
            put("device_limit", 3)
            put("is_admin", false)
            put("device_session_enrolled", true)
            put("freedom_screen_enabled", true)
            put("subscription", subscription(paid))
            put("devices", buildJsonArray {
                userDevices.forEach { id ->
                    add(buildJsonObject {
                        put("device_id", id)
                        put("device_id_masked", id.take(4) + "…")
                        put("label", "Windows")
                        put("device_type", "windows")
                        put("is_current", id == deviceId)
                    })
                }
            })
            put("client_capabilities", buildJsonObject {
                put("version", 1)
                put("role", if (paid) "pro" else "standard")
                put("issued_at", now.toString())
                put("verified_until", now.plus(10, ChronoUnit.MINUTES).toString())
                put("cache_until", now.plus(6, ChronoUnit.HOURS).toString())
                CAPABILITY_FLAGS.forEachIndexed { index, flag -> put(flag, paid && index < 4) }
            })
        }
    }

    private fun profiles(userId: Long, deviceId: String, credentialFree: Boolean): JsonObject = buildJsonObject {
        val paid = billing.paid(userId)
        put("subscription", subscription(paid))
        if (credentialFree) put("credential_source", "managed_envelope")
        put("profiles", buildJsonArray {
            if (paid) add(buildJsonObject {
                put("label", "TrustTunnel")
                put("uri", trustTunnelUri("TrustTunnel", deviceId, 0L))
                put("issued_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                put("managed_label", "trusttunnel-1")
            })
        })
    }

    private fun subscription(paid: Boolean) = buildJsonObject {
        put("status", if (paid) "active" else "none")
        if (paid) put("plan_code", "pro") else put("message", "No active subscription")
    }

    private fun temporaryProfileUri(deviceId: String): String {
        val monthEnd = YearMonth.now(ZoneOffset.UTC).plusMonths(1).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC)
        return trustTunnelUri("Temporary access", deviceId, monthEnd.toEpochMilli())
    }

    /** Builds a profile URI as ProfileCodec's header comment documents it (slot numbers from ProfileFields). */
    private fun trustTunnelUri(name: String, deviceId: String, expiresAtMillis: Long): String {
        fun b64(text: String) = Base64.getEncoder().encodeToString(text.encodeToByteArray())
        val slots = Array(108) { "" }
        slots[0] = "34"
        slots[1] = "trusttunnel"
        slots[2] = name
        slots[3] = trustTunnelEndpoint.substringBeforeLast(':')
        slots[33] = expiresAtMillis.toString()
        slots[35] = deviceId
        slots[89] = b64(trustTunnelEndpoint)
        slots[90] = "tt-" + deviceId.take(12)
        slots[91] = b64(randomId(24))
        slots[93] = "auto"
        slots[100] = "1280"
        return "stop1984://" + Base64.getUrlEncoder().withoutPadding().encodeToString(slots.joinToString("\n").encodeToByteArray())
    }

    private fun expire(pairing: Pairing) {
        if (pairing.status == "pending" && Instant.now().isAfter(pairing.expiresAt)) pairing.status = "expired"
    }

    private fun snapshot(pairing: Pairing, extra: JsonObject = JsonObject(emptyMap())) = JsonObject(
        buildJsonObject {
            put("pairing_id", pairing.id)
            put("status", pairing.status)
            put("expires_at", pairing.expiresAt.toString())
            put("poll_after_seconds", 2)
        } + extra,
    )

    private fun randomId(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun code(code: String) = buildJsonObject { put("code", code) }

    private fun error(code: String, recovery: String = "NONE", retryable: Boolean = false) = buildJsonObject {
        put("schema_version", 1)
        put("message_type", "error")
        put("error", buildJsonObject {
            put("code", code)
            put("message", code.lowercase().replace('_', ' '))
            put("retryable", retryable)
            put("recovery", recovery)
            put("correlation_id", "cor_" + randomId(16))
        })
    }

    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    companion object {
        private const val ACTIVATION = "/api/app/activation"
        private const val BOOTSTRAP = "/api/app/bootstrap/v1"
        private const val PASSWORD = "changeit"
        private val TOKEN = Regex("^[A-Za-z0-9_-]{43}$")
        private val CAPABILITY_FLAGS = listOf(
            "room101", "create_local_profiles", "edit_local_profiles", "edit_managed_routing",
            "view_managed_secrets", "edit_managed_connection", "manage_external_subscriptions",
        )
        private val CREDENTIAL_PATHS = listOf(
            "/rollout-admissions/current", "/owner-approvals/prepare", "/owner-approvals/status",
            "/credential-keys/register", "/credential-keys/challenge", "/credential-keys/proof",
            "/credential-keys/finalize-delete", "/profiles/v2", "/managed-delivery/prepare",
            "/managed-delivery/commit", "/managed-delivery/rollback",
        )

        /**
         * Starts on 127.0.0.1:[port] (0 picks a free one), with its certificate, trust store
         * (DIR/truststore.p12, password changeit) and debug log file in [directory].
         */
        fun start(
            port: Int = 0,
            directory: Path = Files.createTempDirectory("stop1984-backend"),
            billing: Billing = Billing(),
            trustTunnelEndpoint: String = "localhost:8443",
            debugLogToken: String? = null,
            events: (String) -> Unit = {},
        ): BackendStandIn {
            val keyStore = directory.resolve("server.p12")
            val trustStore = directory.resolve("truststore.p12")
            val certificate = directory.resolve("server.cer")
            listOf(keyStore, trustStore, certificate).forEach(Files::deleteIfExists)
            keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", "$keyStore")
            keytool("-exportcert", "-alias", "backend", "-keystore", "$keyStore", "-file", "$certificate")
            keytool("-importcert", "-noprompt", "-alias", "backend", "-file", "$certificate", "-keystore", "$trustStore")
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(load(keyStore), PASSWORD.toCharArray()) }
            val serverContext = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(load(trustStore)) }
            val clientContext = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.httpsConfigurator = HttpsConfigurator(serverContext)
            server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            val standIn = BackendStandIn(server, directory, trustStore, clientContext, billing, trustTunnelEndpoint, debugLogToken, events)
            server.createContext("/", standIn::handle)
            server.start()
            return standIn
        }

        private fun load(path: Path): KeyStore =
            KeyStore.getInstance("PKCS12").apply { Files.newInputStream(path).use { load(it, PASSWORD.toCharArray()) } }

        private fun keytool(vararg args: String) {
            val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
            val process = ProcessBuilder(listOf(keytool) + args + listOf("-storetype", "PKCS12", "-storepass", PASSWORD))
                .redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
    }
}
