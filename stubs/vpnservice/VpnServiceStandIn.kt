/*
 * Stand-in for the Windows VPN service (stop1984 service side of IPC v3), which cannot be had on
 * this machine. It answers the desktop program's framed requests (4-byte little-endian length,
 * UTF-8 JSON) as the service does, with these limits: it starts no VPN engine and opens no tunnel,
 * so connect renders the intent with the trusted renderer program (app.stop1984.renderer.MainKt,
 * run as a child process, as the service does) and then reports connecting, and the next status
 * reports connected; disconnect reports disconnecting, and the next status reports idle. Traffic
 * accounting is available and its byte counters stay at zero, and the diagnostic event log stays
 * empty, because no engine runs and no traffic passes. It holds no credential key and no managed
 * authority: the key inventory is absent, the managed-target authority is absent, and key,
 * rollout-admission, managed-target and managed-delivery operations are refused with the codes
 * the client reacts to.
 * Given a state file, the connection state and the installation id outlive one launch, as they do
 * in the long-running service.
 */
package stubs.vpnservice

import app.stop1984.core.ipc.IpcV3Request
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.desktop.littleEndianInt
import app.stop1984.desktop.readExact
import app.stop1984.desktop.toLittleEndianBytes
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class VpnServiceStandIn(
    private val rendererCommand: List<String> = javaCommand(testClassPath(), "app.stop1984.renderer.MainKt"),
    private val serviceVersion: String = System.getProperty("stop1984.app.version") ?: "0.0.0-dev",
    private val stateFile: Path? = null,
) {
    private val instanceId = randomId("cor_")
    private val saved = stateFile?.takeIf(Files::isRegularFile)?.let { json.parseToJsonElement(Files.readString(it)).jsonObject }
    private fun savedText(key: String) = (saved?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
    private val installationId = savedText("installation_id") ?: randomId("ins_")
    private var state = savedText("state") ?: "idle"
    private var transport: String? = savedText("transport")
    private var connectionId: String? = savedText("connection_id")
    private var memberId: String? = savedText("member_id")
    private var trafficSession = savedText("traffic_session")?.toLong() ?: 0L

    /** Serves framed requests until the client closes its side. */
    fun serve(input: InputStream, output: OutputStream) {
        while (true) {
            val header = try { input.readExact(Int.SIZE_BYTES) } catch (_: EOFException) { return }
            val length = header.littleEndianInt()
            require(length in 1..1_048_576) { "VPN service stand-in request length rejected" }
            val reply = handle(input.readExact(length))
            output.write(reply.size.toLittleEndianBytes())
            output.write(reply)
            output.flush()
        }
    }

    @Synchronized
    fun handle(requestBytes: ByteArray): ByteArray {
        val request = runCatching { json.decodeFromString(IpcV3Request.serializer(), requestBytes.decodeToString()) }
            .getOrNull()
        val requestId = request?.requestId?.takeIf { it.matches(Regex("[A-Za-z0-9._:-]{1,64}")) } ?: "invalid"
        val reply = when {
            request == null || request.messageType != "request" ->
                failure(requestId, "IPC_INVALID_COMMAND", "Request is invalid", false, "NONE")
            request.schemaVersion != 3 ->
                failure(requestId, "IPC_UNSUPPORTED_SCHEMA", "Schema version is unsupported", false, "UPDATE_CLIENT")
            else -> answer(request)
        }
        stateFile?.let {
            Files.writeString(it, buildJsonObject {
                put("installation_id", installationId); put("state", state); put("transport", transport)
                put("connection_id", connectionId); put("member_id", memberId); put("traffic_session", trafficSession.toString())
            }.toString())
        }
        return reply.toString().encodeToByteArray()
    }

    private fun answer(request: IpcV3Request): JsonObject {
        val id = request.requestId
        val payload = request.payload
        return when (request.command) {
            "version" -> success(id, buildJsonObject {
                put("kind", "version"); put("service_version", serviceVersion); put("ipc_schema_version", 3)
            })
            "status" -> { advance(); success(id, statusData()) }
            "connect_user_local" -> connect(id, payload)
            "disconnect" -> {
                if (state != "idle") state = "disconnecting"
                success(id, statusData())
            }
            "diagnostic_events" -> success(id, buildJsonObject {
                put("kind", "diagnostic_events"); put("instance_id", instanceId)
                put("oldest_sequence", 0); put("last_sequence", 0); put("events", buildJsonArray { })
            })
            "credential_key_status" -> if (payload["reset_readiness"] == JsonPrimitive(true)) {
                failure(id, "CREDENTIAL_KEY_NOT_FOUND", "No credential key is installed", false, "REENROLL_DEVICE")
            } else {
                success(id, buildJsonObject {
                    put("kind", "credential_key_inventory"); put("installation_id", installationId)
                    put("inventory_state", "absent")
                })
            }
            "credential_key_begin_enrollment", "credential_key_refresh_enrollment_capability" ->
                failure(id, "LOCAL_AUTHORITY_UNAVAILABLE", "Local key authority is unavailable", false, "CONTACT_SUPPORT")
            "credential_key_complete_proof", "credential_key_finalize", "credential_installation_reset",
            "rollout_admission_challenge", "rollout_admission_verify", "managed_delivery_finalize_rollback" ->
                failure(id, "CREDENTIAL_KEY_NOT_FOUND", "No credential key is installed", false, "REENROLL_DEVICE")
            "managed_target_execution_capabilities" -> success(id, buildJsonObject {
                put("kind", "managed_target_execution_capabilities")
                put("execution_capabilities", executionCapabilities())
            })
            "managed_target_authority_status" -> success(id, buildJsonObject {
                put("kind", "managed_target_authority_status"); put("status", absentAuthority())
            })
            "managed_target_bundle_accept", "connect_managed_target", "connect_managed" ->
                failure(id, "MANAGED_TARGET_AUTHORITY_ABSENT", "No managed authority is installed", false, "REFRESH_PROFILES")
            else -> failure(id, "IPC_INVALID_COMMAND", "Command is not supported", false, "NONE")
        }
    }

    // A state being entered is reported once; the next status shows where it settles.
    private fun advance() {
        when (state) {
            "connecting" -> state = "connected"
            "disconnecting" -> {
                state = "idle"; transport = null; connectionId = null; memberId = null
            }
        }
    }

    private fun connect(id: String, payload: JsonObject): JsonObject {
        val wire = (payload["transport"] as? JsonPrimitive)?.content
        val profile = payload["profile"] as? JsonObject
        val localPolicy = payload["local_policy"] as? JsonObject
        if ((payload["origin"] as? JsonPrimitive)?.content != "user_local" || wire !in TRANSPORTS ||
            profile == null || localPolicy == null
        ) {
            return failure(id, "IPC_USER_LOCAL_PROFILE_INVALID", "Profile is invalid", false, "NONE")
        }
        val member = randomId("mem_")
        val renderRequest = buildJsonObject {
            put("schema_version", 1); put("message_type", "render_request"); put("correlation_id", randomId("cor_"))
            put("secret_payload", buildJsonObject {
                put("schema_version", 1); put("schema", "stop1984.credential-envelope.secret-payload")
                put("member_id", member); put("transport", wire); put("profile", profile)
            })
            put("local_policy", localPolicy)
            put("network_context", networkContext())
        }
        val rendered = render(renderRequest.toString().encodeToByteArray())
            ?: return failure(id, "IPC_RENDERER_UNAVAILABLE", "Renderer is unavailable", true, "RETRY")
        if (rendered["ok"] != JsonPrimitive(true)) {
            return failure(id, "IPC_RENDERER_FAILED", "Renderer rejected the profile", false, "NONE")
        }
        state = "connecting"; transport = wire; memberId = member
        connectionId = randomId("con_"); trafficSession++
        return success(id, statusData())
    }

    /** Runs the renderer program for one frame; null when it cannot be run or answers no frame. */
    private fun render(request: ByteArray): JsonObject? = runCatching {
        val process = ProcessBuilder(rendererCommand).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            process.outputStream.use { it.write(request.size.toLittleEndianBytes()); it.write(request) }
            val length = process.inputStream.readExact(Int.SIZE_BYTES).littleEndianInt()
            require(length in 1..1_048_576)
            val reply = process.inputStream.readExact(length)
            check(process.waitFor(30, TimeUnit.SECONDS))
            json.parseToJsonElement(reply.decodeToString()).jsonObject
        } finally {
            process.destroy()
        }
    }.getOrNull()

    private fun statusData() = buildJsonObject {
        put("kind", "status"); put("state", state)
        put("rx_bytes", "0"); put("tx_bytes", "0"); put("traffic_available", true)
        if (state != "idle") {
            put("active_transport", transport); put("active_connection_id", connectionId)
            put("active_member_id", memberId); put("traffic_session_id", trafficSession.toString())
        }
    }

    private fun success(id: String, data: JsonObject) = buildJsonObject {
        put("schema_version", 3); put("message_type", "response"); put("request_id", id); put("ok", true)
        put("data", data)
    }

    private fun failure(id: String, code: String, message: String, retryable: Boolean, recovery: String) =
        buildJsonObject {
            put("schema_version", 3); put("message_type", "response"); put("request_id", id); put("ok", false)
            put("error", buildJsonObject {
                put("code", code); put("message", message); put("retryable", retryable)
                put("recovery", recovery); put("correlation_id", randomId("cor_"))
            })
        }

    // What this stand-in can execute: one plugin graph per transport the renderer serves.
    private fun executionCapabilities() = buildJsonObject {
        put("schema_version", 2); put("platform", "windows")
        put("max_profiles_bundle_bytes", 786432); put("max_local_policy_bytes", 131072)
        put("credential_target_envelope_version", 2); put("credential_target_only", true)
        put("plugin_graph_envelope_version", 1)
        put("plugin_graph_contracts", buildJsonArray {
            TRANSPORTS.map { digest("graph:$it").take(22).let { g -> "tgr_$g" } to it }.sortedBy { it.first }
                .forEach { (graph, variant) ->
                    add(buildJsonObject { put("graph_id", graph); put("graph_version", 1); put("execution_variant_id", variant) })
                }
        })
        put("plugin_descriptor_contracts", buildJsonArray {
            TRANSPORTS.sorted().forEach {
                add(buildJsonObject {
                    put("transport_id", it); put("contract_version", 1)
                    put("spec_contract_id", "stop1984.transport.$it"); put("spec_contract_version", 1)
                })
            }
        })
    }

    private fun absentAuthority() = buildJsonObject {
        put("authority_state", "absent"); put("delivery_mode", "legacy_plaintext")
        put("minimum_delivery_mode", "legacy_plaintext"); put("authority_digest", digest("absent:$installationId"))
        listOf(
            "bundle_id", "bundle_revision", "bundle_digest", "bundle_payload_digest", "credential_target_plan_digest",
            "credential_target_envelope_digest", "client_capabilities_cache_until", "profile_keyset_version",
            "profile_signing_key_id", "last_verified_at",
        ).forEach { put(it, null as String?) }
        put("journal_sequence", 1); put("profiles", buildJsonArray { })
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = false }
        private val TRANSPORTS = listOf("naive", "vless", "stun_tls", "trust_tunnel")
        private val random = SecureRandom()

        private fun randomId(prefix: String): String =
            prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(random::nextBytes))

        private fun digest(text: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()))

        /**
         * This machine's network as the service hands it to the renderer: the interface of the
         * IPv4 default route (/proc/net/route), its gateway and on-link prefixes, the system
         * resolvers (/etc/resolv.conf) and a free loopback port for the local proxy.
         */
        fun networkContext(): JsonObject {
            // The default route is read from the Linux routing table, which does not exist on the
            // Windows host the real service runs on. If the file is missing or lists no default
            // route, the route is null, and the context below falls back to the loopback interface
            // with an empty gateway.
            val route = runCatching {
                File("/proc/net/route").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
                    .firstOrNull { it.size > 2 && it[1] == "00000000" }
            }.getOrNull()
            val nic = route?.let { NetworkInterface.getByName(it[0]) }
            val gateway = route?.let { fields ->
                val raw = fields[2].toLong(16)
                InetAddress.getByAddress(ByteArray(4) { (raw shr (8 * it)).toByte() }).hostAddress
            }
            val prefixes = nic?.interfaceAddresses.orEmpty().filter { it.address is Inet4Address }.map {
                val bits = it.networkPrefixLength.toInt()
                val value = it.address.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
                val network = if (bits == 0) 0L else value and (0xffffffffL shl (32 - bits)) and 0xffffffffL
                InetAddress.getByAddress(ByteArray(4) { i -> (network shr (24 - 8 * i)).toByte() }).hostAddress + "/$bits"
            }
            // Resolvers come from /etc/resolv.conf, a Linux file that a Windows host lacks, so
            // there system_dns is empty. Only nameservers that DnsUpstream.parse accepts are
            // passed on, and at most eight of them.
            val dns = runCatching {
                File("/etc/resolv.conf").readLines().map { it.trim().split(Regex("\\s+")) }
                    .filter { it.size > 1 && it[0] == "nameserver" }.map { "udp://${it[1]}" }
            }.getOrDefault(emptyList()).filter { DnsUpstream.parse(it) != null }.take(8)
            val loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress())
            return buildJsonObject {
                // When the routing table names no interface, the loopback interface stands in. If
                // even that cannot be found, index 1 and the name "lo" are reported.
                put("interface_index", (nic ?: loopback)?.index?.takeIf { it > 0 } ?: 1)
                put("interface_name", (nic ?: loopback)?.name ?: "lo")
                put("default_gateway", if (nic != null) gateway.orEmpty() else "")
                put("system_dns", buildJsonArray { dns.forEach { add(JsonPrimitive(it)) } })
                put("on_link_prefixes", buildJsonArray { prefixes.forEach { add(JsonPrimitive(it)) } })
                put("capture_ipv6", false)
                put("local_proxy_port", ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort })
            }
        }
    }
}
