/*
 * Stand-in for the vendor's activation backend (device sign-in, pairing through the Telegram bot,
 * billing and config delivery), which cannot be had here. It serves, over HTTPS on a loopback
 * port with a certificate made at start by the JDK's keytool, only the endpoints the program
 * calls and only the fields it reads, computing each answer from the requests: device
 * registration and sessions, pairing and device links (approved or denied through approve/deny,
 * which stand for the owner's tap in Telegram; ApproveKt sends them to the admin path
 * /stand-in/decide), account, logout, temporary access (a TrustTunnel profile URI in
 * ProfileCodec's format, bound to the asking device, one grant per device a month), owner
 * approvals (approved the same way by their telegram_url token), rollout admissions and
 * /debug/logs (lines kept in memory, in DIR/debug-logs.txt and on stdout). Signed objects carry
 * real Ed25519 signatures by a key made at start. Billing answers unpaid: no subscription and the
 * standard role; only a test may subclass Billing to answer paid. The stand-in holds no credential
 * keys and no managed bundles, so its rollout admits no device: credential keys, managed profiles
 * v2 and managed delivery answer with the backend's error envelope (session, binding,
 * subscription, admission or credential key missing).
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
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.time.Duration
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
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
    private val pairingLifetime: Duration,
    private val debugLogToken: String?,
    private val events: (String) -> Unit,
) {
    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}$ACTIVATION"

    private class Device(val token: String, var userId: Long? = null, var temporaryMonth: String? = null)
    private class Pairing(val id: String, val deviceId: String, val shortCode: String, val expiresAt: Instant, var status: String)
    private class Approval(
        val id: String, val token: String, val deviceId: String, val subject: JsonObject, val digest: String,
        val expiresAt: Instant, var status: String = "pending", var ownerApproval: JsonObject? = null,
    )

    private val lock = Any()
    private val random = SecureRandom()
    private val signingKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val signingKeyId = "psk_" + randomId(16)
    private val devices = HashMap<String, Device>()
    private val pairings = HashMap<String, Pairing>()
    private val links = HashMap<String, String>()
    // One credential per device and managed profile, so its profile URI (the client's profile identity) stays the same across syncs.
    private val managedSecrets = HashMap<String, String>()
    private val approvals = HashMap<String, Approval>()
    private val batches = HashSet<String>()
    private val lines = ArrayList<String>()
    private val logFile = directory.resolve("debug-logs.txt")

    /** The stand-in's own signing key as the profile keyset it hands out with signed results. */
    private val profileKeyset by lazy {
        signed(buildJsonObject {
            put("schema", "stop1984.profile-keyset")
            put("schema_version", 1)
            put("keys", buildJsonArray {
                add(buildJsonObject {
                    put("signing_key_id", signingKeyId)
                    put("algorithm", "Ed25519")
                    put("public_key", b64url(signingKeys.public.encoded))
                })
            })
        })
    }

    /** Debug log lines received so far. */
    val logLines: List<String> get() = synchronized(lock) { lines.toList() }

    /**
     * Approves, as Telegram user [telegramUserId], a pairing short code, a device link code or an
     * owner approval (by its telegram_url token or approval id).
     */
    fun approve(code: String, telegramUserId: Long = 100_001L): Boolean = decide(code, telegramUserId)

    fun deny(code: String): Boolean = decide(code, null)

    fun stop() = server.stop(0)

    private fun decide(code: String, userId: Long?): Boolean = synchronized(lock) {
        links.remove(code)?.let { deviceId ->
            if (userId != null) devices[deviceId]?.userId = userId
            return userId != null
        }
        approvals.values.firstOrNull { (it.token == code || it.id == code) && it.status == "pending" }?.let { approval ->
            expire(approval)
            if (approval.status != "pending") return false
            approval.status = if (userId != null) "approved" else "denied"
            if (userId != null) approval.ownerApproval = ownerApproval(approval, userId)
            return true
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
                        path == ADMIN -> 200 to buildJsonObject {
                            val code = request.text("code")
                            val userId = request.text("telegram_user_id").toLongOrNull() ?: 100_001L
                            put("decided", if (request.text("approve") == "false") decide(code, null) else decide(code, userId))
                        }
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
                    shortCode = (1..9).map { if (it == 5) '-' else "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString(""),
                    expiresAt = Instant.now().plus(pairingLifetime).truncatedTo(ChronoUnit.SECONDS),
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
        // A device never registered holds no account yet (a fresh install goes on to temporary access).
        if (deviceId !in devices && (path == "/account" || path == "/profiles") && auth.text("device_session_version") == "1" &&
            TOKEN.matches(auth.text("device_session_token"))) return 404 to buildJsonObject { put("unbound", true) }
        device ?: return 401 to error("DEVICE_SESSION_INVALID", "REAUTHENTICATE")
        val userId = device.userId
        // A user id sent for another account means this device is not bound to it.
        val bound = userId != null && request.text("user_id").let { it.isEmpty() || it == userId.toString() }
        return when (path) {
            "/account/device/link/start" -> {
                val code = randomId(6).uppercase()
                links[code] = deviceId
                events("device link $code started by device $deviceId; approve it with: approve $code")
                200 to buildJsonObject { put("code", code) }
            }
            "/account" -> if (bound) 200 to account(userId, deviceId) else 404 to buildJsonObject { put("unbound", true) }
            "/profiles" -> if (bound) 200 to profiles(userId, deviceId, request.text("credential_free_profiles") == "true")
                else 404 to buildJsonObject { put("unbound", true) }
            "/account/logout" -> 200 to JsonObject(emptyMap()).also { device.userId = null }
            "/owner-approvals/prepare" -> prepareApproval(deviceId, request)
            "/owner-approvals/status" -> {
                val approval = approvals[request.text("approval_id")]
                    ?.takeIf { it.deviceId == deviceId && it.digest == request.text("subject_digest") }
                    ?: return 404 to error("OWNER_APPROVAL_NOT_FOUND")
                expire(approval)
                200 to approvalStatus(approval)
            }
            "/rollout-admissions/current" -> rolloutAdmission(request)
            else -> {
                // The stand-in holds no credential keys and no bundles, and admits no device to
                // managed delivery, so these answer with what stops the request first.
                val refusal = REFUSALS[path] ?: return 404 to JsonObject(emptyMap())
                when {
                    userId == null -> 403 to error("ACCOUNT_NOT_BOUND", "REFRESH_ACCOUNT")
                    !billing.paid(userId) -> 403 to error("SUBSCRIPTION_REQUIRED", "REFRESH_ACCOUNT")
                    else -> 403 to error(refusal.first, refusal.second, retryable = refusal.second == "RETRY")
                }
            }
        }
    }

    private fun prepareApproval(deviceId: String, request: JsonObject): Pair<Int, JsonObject> {
        val subject = request["subject"] as? JsonObject ?: return 400 to error("INVALID_REQUEST")
        if (subject.text("device_id") != deviceId || request.text("idempotency_key").isEmpty()) return 400 to error("INVALID_REQUEST")
        val digest = sha256(canonical(subject))
        // The same idempotency key for the same subject gets the same approval back.
        val id = "apr_" + sha256("$deviceId/${request.text("idempotency_key")}/$digest").take(22)
        val approval = approvals.getOrPut(id) {
            Approval(id, randomId(32), deviceId, subject, digest, Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS))
        }
        expire(approval)
        if (approval.status != "pending") return 409 to error("OWNER_APPROVAL_EXPIRED", "RETRY")
        events("owner approval ${subject.text("purpose")} asked by device $deviceId; approve it with: approve ${approval.token}")
        return 200 to buildJsonObject {
            put("schema_version", 1)
            put("message_type", "owner_approval_prepare_response")
            put("approval_id", approval.id)
            put("state", "pending")
            put("subject_digest", approval.digest)
            put("expires_at", approval.expiresAt.toString())
            put("telegram_url", "https://t.me/stop1984_bot?start=approve_${approval.token}")
            put("poll_after_seconds", 2)
        }
    }

    private fun approvalStatus(approval: Approval) = buildJsonObject {
        put("schema_version", 1)
        put("message_type", "owner_approval_status_response")
        put("approval_id", approval.id)
        put("state", approval.status)
        put("subject_digest", approval.digest)
        when (approval.status) {
            "pending" -> { put("expires_at", approval.expiresAt.toString()); put("poll_after_seconds", 2) }
            "approved" -> { put("profile_keyset", profileKeyset); put("owner_approval", approval.ownerApproval!!) }
        }
    }

    /** The owner's approval as Telegram user [userId], valid for five minutes and for this subject only. */
    private fun ownerApproval(approval: Approval, userId: Long): JsonObject {
        val approvedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        return signed(buildJsonObject {
            put("schema", "stop1984.owner-approval")
            put("schema_version", 1)
            put("approval_id", approval.id)
            put("account_id_hash", sha256("stop1984:account-id:v1:$userId"))
            put("authority", "telegram_mini_app_owner")
            put("consumption", "single_use")
            put("subject", approval.subject)
            put("subject_digest", approval.digest)
            put("approved_at", approvedAt.toString())
            put("expires_at", approvedAt.plus(5, ChronoUnit.MINUTES).toString())
        })
    }

    /** Answers not_admitted, bound to the request's authority: the stand-in rolls managed delivery out to no device. */
    private fun rolloutAdmission(request: JsonObject): Pair<Int, JsonObject> {
        val authority = request["request_authority"] as? JsonObject ?: return 400 to error("INVALID_REQUEST")
        if (sha256(canonical(authority)) != request.text("request_authority_digest")) return 400 to error("INVALID_REQUEST")
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        return 200 to buildJsonObject {
            put("schema_version", 1)
            put("message_type", "rollout_admission_response")
            put("profile_keyset", profileKeyset)
            put("signed_result", signed(buildJsonObject {
                put("schema", "stop1984.rollout-admission-result")
                put("schema_version", 1)
                put("result", "not_admitted")
                put("request_authority", authority)
                put("request_authority_digest", request.text("request_authority_digest"))
                put("authority_revision", 1)
                put("authority_state_digest", sha256("stop1984:rollout:v1:admitted:none"))
                put("issued_at", now.toString())
                put("expires_at", now.plus(10, ChronoUnit.MINUTES).toString())
            }))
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
            // A paid plan delivers two managed profiles; only the second allows the per-profile DNS and split overrides.
            if (paid) for ((index, name) in listOf("TrustTunnel", "TrustTunnel 2").withIndex()) add(buildJsonObject {
                val secret = managedSecrets.getOrPut("$deviceId/$index") { randomId(24) }
                put("label", name)
                put("uri", trustTunnelUri(name, deviceId, 0L, secret, overridesAllowed = index == 1))
                put("issued_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                put("managed_label", "trusttunnel-${index + 1}")
            })
        })
    }

    private fun subscription(paid: Boolean) = buildJsonObject {
        put("status", if (paid) "active" else "none")
        if (paid) { put("plan_code", "pro"); put("plan_name", "Pro") } else put("message", "No active subscription")
    }

    private fun temporaryProfileUri(deviceId: String): String {
        val monthEnd = YearMonth.now(ZoneOffset.UTC).plusMonths(1).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC)
        return trustTunnelUri("Temporary access", deviceId, monthEnd.toEpochMilli())
    }

    /** Builds a profile URI as ProfileCodec's header comment documents it (slot numbers from ProfileFields). */
    private fun trustTunnelUri(
        name: String, deviceId: String, expiresAtMillis: Long, secret: String = randomId(24), overridesAllowed: Boolean = false,
    ): String {
        fun b64(text: String) = Base64.getEncoder().encodeToString(text.encodeToByteArray())
        val slots = Array(108) { "" }
        slots[0] = "34"
        slots[1] = "trusttunnel"
        slots[2] = name
        slots[3] = trustTunnelEndpoint.substringBeforeLast(':')
        slots[33] = expiresAtMillis.toString()
        slots[35] = deviceId
        if (overridesAllowed) { slots[82] = "true"; slots[83] = "true" }
        slots[89] = b64(trustTunnelEndpoint)
        slots[90] = "tt-" + deviceId.take(12)
        slots[91] = b64(secret)
        slots[93] = "auto"
        slots[100] = "1280"
        return "stop1984://" + b64url(slots.joinToString("\n").encodeToByteArray())
    }

    private fun expire(pairing: Pairing) {
        if (pairing.status == "pending" && Instant.now().isAfter(pairing.expiresAt)) pairing.status = "expired"
    }

    private fun expire(approval: Approval) {
        if (approval.status == "pending" && Instant.now().isAfter(approval.expiresAt)) approval.status = "expired"
    }

    private fun snapshot(pairing: Pairing, extra: JsonObject = JsonObject(emptyMap())) = JsonObject(
        buildJsonObject {
            put("pairing_id", pairing.id)
            put("status", pairing.status)
            put("expires_at", pairing.expiresAt.toString())
            put("poll_after_seconds", 2)
        } + extra,
    )

    /** A signed object as the backend sends it: the payload, the algorithm and key id, and an Ed25519 signature over their canonical JSON. */
    private fun signed(payload: JsonObject): JsonObject {
        val transcript = buildJsonObject {
            put("payload", payload)
            put("signature_algorithm", "Ed25519")
            put("signing_key_id", signingKeyId)
        }
        val signature = Signature.getInstance("Ed25519").apply {
            initSign(signingKeys.private)
            update(canonical(transcript).encodeToByteArray())
        }.sign()
        return buildJsonObject {
            put("schema_version", 1)
            put("signed_transcript", transcript)
            put("signature", b64url(signature))
        }
    }

    /** JSON with object keys sorted and no spaces, as the client digests it. */
    private fun canonical(value: JsonElement): String = when (value) {
        is JsonObject -> value.keys.sorted().joinToString(",", "{", "}") { JsonPrimitive(it).toString() + ":" + canonical(value.getValue(it)) }
        is JsonArray -> value.joinToString(",", "[", "]") { canonical(it) }
        is JsonPrimitive -> value.toString()
    }

    private fun sha256(text: String) = b64url(MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()))

    private fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun randomId(bytes: Int): String = b64url(ByteArray(bytes).also(random::nextBytes))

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
        private const val ADMIN = "/stand-in/decide"
        private const val PASSWORD = "changeit"
        private val TOKEN = Regex("^[A-Za-z0-9_-]{43}$")
        private val CAPABILITY_FLAGS = listOf(
            "room101", "create_local_profiles", "edit_local_profiles", "edit_managed_routing",
            "view_managed_secrets", "edit_managed_connection", "manage_external_subscriptions",
        )

        /** For a bound, paid device: the code and recovery that stop each credential request. */
        private val REFUSALS = mapOf(
            "/credential-keys/register" to ("ROLLOUT_ENROLLMENT_NOT_ADMITTED" to "RETRY"),
            "/credential-keys/challenge" to ("ROLLOUT_ENROLLMENT_NOT_ADMITTED" to "RETRY"),
            "/credential-keys/proof" to ("ROLLOUT_ENROLLMENT_NOT_ADMITTED" to "RETRY"),
            "/credential-keys/finalize-delete" to ("CREDENTIAL_KEY_BINDING_INVALID" to "NONE"),
            "/profiles/v2" to ("CREDENTIAL_KEY_BINDING_INVALID" to "NONE"),
            "/managed-delivery/prepare" to ("ROLLOUT_PREPARE_NOT_ADMITTED" to "RETRY"),
            "/managed-delivery/commit" to ("ROLLOUT_ENFORCEMENT_NOT_ADMITTED" to "RETRY"),
            "/managed-delivery/rollback" to ("MANAGED_DELIVERY_TRANSITION_INVALID" to "NONE"),
        )

        /**
         * Starts on 127.0.0.1:[port] (0 picks a free one), with its key store, trust store
         * (DIR/truststore.p12, password changeit: the JDK's CAs plus this stand-in's certificate),
         * base URL (DIR/base-url.txt, read by ApproveKt) and debug log file in [directory].
         */
        fun start(
            port: Int = 0,
            directory: Path = Files.createTempDirectory("stop1984-backend"),
            billing: Billing = Billing(),
            trustTunnelEndpoint: String = "localhost:443",
            pairingLifetime: Duration = Duration.ofMinutes(10),
            debugLogToken: String? = null,
            events: (String) -> Unit = {},
        ): BackendStandIn {
            val keyStore = directory.resolve("server.p12")
            val trustStore = directory.resolve("truststore.p12")
            listOf(keyStore, trustStore).forEach(Files::deleteIfExists)
            keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", "$keyStore",
                "-storetype", "PKCS12", "-storepass", PASSWORD)
            val keys = load(keyStore, "PKCS12")
            val cacerts = load(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"), KeyStore.getDefaultType())
            val trust = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                cacerts.aliases().asSequence().forEach { setCertificateEntry(it, cacerts.getCertificate(it)) }
                setCertificateEntry("stop1984-backend-stand-in", keys.getCertificate("backend"))
            }
            Files.newOutputStream(trustStore).use { trust.store(it, PASSWORD.toCharArray()) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, PASSWORD.toCharArray()) }
            val serverContext = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
            val clientContext = SSLContext.getInstance("TLS").apply { init(null, trustManagers.trustManagers, null) }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.httpsConfigurator = HttpsConfigurator(serverContext)
            server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            val standIn = BackendStandIn(server, directory, trustStore, clientContext, billing, trustTunnelEndpoint, pairingLifetime, debugLogToken, events)
            server.createContext("/", standIn::handle)
            server.start()
            Files.writeString(directory.resolve("base-url.txt"), standIn.baseUrl)
            return standIn
        }

        private fun load(path: Path, type: String): KeyStore =
            KeyStore.getInstance(type).apply { Files.newInputStream(path).use { load(it, PASSWORD.toCharArray()) } }

        private fun keytool(vararg args: String) {
            val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
            val process = ProcessBuilder(listOf(keytool) + args).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
    }
}
