/*
 * Feeds framed render requests to TrustedRendererProcess.run through in-memory streams and decodes
 * its framed reply. A frame is a 4-byte little-endian length followed by a UTF-8 JSON body. The
 * reply's config is Base64url text holding sing-box JSON, a nested sing-box plus helper document,
 * or the trust_tunnel text format. The cases cover each transport, framing faults that end with
 * exit 2 and no reply, request faults that answer with an error code, and how DNS and split policy
 * reach the rendered routes.
 */
package app.stop1984.renderer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TrustedRendererProcessTest {
    /**
     * One valid profile per supported transport; tests corrupt these strings with replace to
     * trigger one fault at a time.
     */
    private val profiles = mapOf(
        "naive" to """{"transport":"naive","host":"naive.example.com","port":443,"username":"u","password":"p","tls_server_name":"naive.example.com"}""",
        "vless" to """{"transport":"vless","host":"vless.example.com","port":443,"uuid":"9b3b6c2e-5d3f-4a1e-8c2b-0f4e1d2c3b4a","security":"tls","stream_transport":"ws","websocket_path":"/ws","tls_server_name":"vless.example.com","sni_fragment_enabled":false,"sni_fragment_delay_ms":0}""",
        "stun_tls" to """{"transport":"stun_tls","host":"ssh.example.com","port":443,"username":"u","auth":{"mode":"password","password":"p"},"tunnel_transport":{"mode":"direct","payload":"","use_tls":true,"tls_server_name":"ssh.example.com"}}""",
        "trust_tunnel" to """{"transport":"trust_tunnel","hostname":"tt.example.com","addresses":["tt.example.com:443"],"username":"u","password":"p","dns_upstreams":[],"upstream_protocol":"auto","anti_dpi":false,"custom_sni":"","client_random":"","certificate":"","skip_verification":false,"has_ipv6":false,"mtu":1280}""",
    )

    private fun request(
        transport: String,
        profile: String = profiles.getValue(transport),
        dns: String = """{"source":"profile","route":"vpn","upstreams":[]}""",
        lanBypass: Boolean = true,
        prefixes: String = """["192.168.1.0/24"]""",
    ) = """{"schema_version":1,"message_type":"render_request","correlation_id":"cor_AAAAAAAAAAAAAAAAAAAAAA",
        "secret_payload":{"schema_version":1,"schema":"stop1984.credential-envelope.secret-payload","member_id":"mem_AAAAAAAAAAAAAAAAAAAAAA","transport":"$transport","profile":$profile},
        "local_policy":{"dns":$dns,"split":{"enabled":false,"mode":"disallow","domains":[],"applications":[]},"lan_bypass":$lanBypass},
        "network_context":{"interface_index":7,"interface_name":"Ethernet","default_gateway":"192.168.1.1","system_dns":["192.168.1.1"],"on_link_prefixes":$prefixes,"capture_ipv6":false,"local_proxy_port":10808}}"""

    /**
     * Prefixes the body with its size as a 4-byte little-endian int; for example, a 300-byte body
     * gets 2C 01 00 00.
     */
    private fun frame(body: ByteArray) =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size).array() + body

    /** Runs the program's exchange; returns the exit status and the decoded response, if any. */
    private fun run(input: ByteArray): Pair<Int, JsonObject?> {
        val output = ByteArrayOutputStream()
        val status = TrustedRendererProcess.run(ByteArrayInputStream(input), output)
        val bytes = output.toByteArray()
        // No bytes written means the process produced no reply, which the framing tests expect.
        if (bytes.isEmpty()) return status to null
        val length = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // The reply's prefix must equal the rest of the output, so exactly one frame was written
        // with nothing after it.
        assertEquals(bytes.size - 4, length)
        return status to Json.parseToJsonElement(bytes.copyOfRange(4, bytes.size).decodeToString()).jsonObject
    }

    /**
     * Demands exit 0 even for error replies, so request faults still end the process normally.
     */
    private fun render(json: String): JsonObject = run(frame(json.encodeToByteArray())).also { assertEquals(0, it.first) }.second!!

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    private fun JsonObject.config() = Base64.getUrlDecoder().decode(text("config")).decodeToString()

    @Test
    fun `each transport renders a config for its engine`() {
        val engines = mapOf("naive" to "sing_box", "vless" to "sing_box", "stun_tls" to "stun_tls", "trust_tunnel" to "trust_tunnel")
        for ((transport, engine) in engines) {
            val response = render(request(transport))
            assertEquals("true", response.text("ok"), transport)
            assertEquals(engine, response.text("engine"))
            assertEquals("cor_AAAAAAAAAAAAAAAAAAAAAA", response.text("correlation_id"))
            val config = response.config()
            // trust_tunnel renders a text config checked by substring; the other engines render
            // JSON.
            if (engine == "trust_tunnel") {
                assertTrue("hostname = \"tt.example.com\"" in config)
                // bound_if carries the interface name, not its index.
                assertTrue("bound_if = \"Ethernet\"" in config, config)
            } else {
                val root = Json.parseToJsonElement(config).jsonObject
                // stun_tls nests its sing-box document under sing_box next to the helper section,
                // so the key check uses the inner object.
                val singBox = if (engine == "stun_tls") root.getValue("sing_box").jsonObject else root
                assertEquals(setOf("log", "dns", "inbounds", "outbounds", "route"), singBox.keys)
            }
        }
    }

    @Test
    fun `stun_tls listens for the helper on loopback at the local proxy port`() {
        // The local_proxy_port of 10808 from the network context appears both as the helper's
        // loopback SOCKS listen port and as the first outbound's server port.
        val root = Json.parseToJsonElement(render(request("stun_tls")).config()).jsonObject
        val socks = root.getValue("helper").jsonObject.getValue("socks").jsonObject
        assertEquals("127.0.0.1", socks.text("listen_host"))
        assertEquals("10808", socks.text("listen_port"))
        val outbound = root.getValue("sing_box").jsonObject.getValue("outbounds").jsonArray.first().jsonObject
        assertEquals("10808", outbound.text("server_port"))
    }

    @Test
    fun `framing faults exit 2 without a response`() {
        val good = frame(request("naive").encodeToByteArray())
        // A single byte after a complete frame fails the run.
        assertEquals(2 to null, run(good + byteArrayOf('x'.code.toByte())))
        // A frame missing its last byte fails too.
        assertEquals(2 to null, run(good.copyOf(good.size - 1)))
        // A zero-length body is refused.
        assertEquals(2 to null, run(frame(ByteArray(0))))
        // Before the correlation id is known no error response can be built.
        assertEquals(2 to null, run(frame(request("naive").replace("cor_AAAAAAAAAAAAAAAAAAAAAA", "bad").encodeToByteArray())))
        // Duplicate object keys also end the run with no reply.
        assertEquals(2 to null, run(frame("""{"a":1,"a":2}""".encodeToByteArray())))
        assertEquals(2 to null, run(frame(byteArrayOf(0xC3.toByte(), 0x28))))
    }

    @Test
    fun `request faults answer with their error code`() {
        // Checks that the reply is a failure carrying a cor_ diagnostic id, then returns its error
        // code.
        fun code(json: String): String = render(json).let {
            assertEquals("false", it.text("ok"))
            assertTrue(it.text("diagnostic_id").startsWith("cor_"))
            it.text("error_code")
        }
        val naive = profiles.getValue("naive")
        // Dropping the password field makes the naive profile invalid.
        assertEquals("INVALID_PROFILE", code(request("naive", naive.replace(""","password":"p"""", ""))))
        // A TLS server name that differs from the host is refused.
        assertEquals("INVALID_PROFILE", code(request("naive", naive.replace(""""tls_server_name":"naive.example.com"""", """"tls_server_name":"other.example.com""""))))
        // An unknown extra field is refused too.
        assertEquals("INVALID_PROFILE", code(request("naive", naive.replace("}", ""","extra":1}"""))))
        assertEquals("UNSUPPORTED_TRANSPORT", code(request("naive").replace(""""transport":"naive","profile"""", """"transport":"wireguard","profile"""")))
        // An outer schema_version of 2 is an INVALID_REQUEST.
        assertEquals("INVALID_REQUEST", code(request("naive").replace(""""schema_version":1,"message_type"""", """"schema_version":2,"message_type"""")))
        // System DNS with upstreams listed is an invalid policy.
        assertEquals("INVALID_POLICY", code(request("naive", dns = """{"source":"system","route":"direct","upstreams":["1.1.1.1"]}""")))
        // LAN bypass without on-link prefixes cannot be resolved.
        assertEquals("INVALID_POLICY", code(request("naive", prefixes = "[]")))
        // A QUIC resolver over the stream-only naive tunnel cannot be rendered.
        assertEquals("RENDER_FAILED", code(request("naive", dns = """{"source":"custom","route":"vpn","upstreams":["quic://9.9.9.9"]}""")))
        val vless = profiles.getValue("vless")
        // SNI fragmentation turned on while security is none is refused.
        assertEquals("INVALID_PROFILE", code(request("vless", vless.replace("\"security\":\"tls\"", "\"security\":\"none\"").replace("\"sni_fragment_enabled\":false", "\"sni_fragment_enabled\":true"))))
    }

    @Test
    fun `dns and split policy reach the rendered sing-box config`() {
        // Custom DNS over TLS through the tunnel, plus a disallow split that lists example.org.
        val json = request("vless", dns = """{"source":"custom","route":"vpn","upstreams":["tls://dns.example.net"]}""")
            .replace(""""enabled":false,"mode":"disallow","domains":[]""", """"enabled":true,"mode":"disallow","domains":["example.org"]""")
        val config = Json.parseToJsonElement(render(json).config()).jsonObject
        val servers = config.getValue("dns").jsonObject.getValue("servers").jsonArray.map(JsonElement::jsonObject)
        // Server tags come in the order vpn, direct, then local, and the custom upstream is the
        // first, routed through the vless outbound.
        assertEquals(listOf("vpn-dns-0", "direct-dns-0", "local"), servers.map { it.text("tag") })
        assertEquals("dns.example.net", servers[0].text("server"))
        assertEquals("vless", servers[0].text("detour"))
        val domainRule = config.getValue("route").jsonObject.getValue("rules").jsonArray.map(JsonElement::jsonObject)
            .single { "domain" in it }
        // In disallow mode the listed domain goes direct, while all other traffic ends at the
        // vless outbound.
        assertEquals("direct", domainRule.text("outbound"))
        assertEquals("vless", config.getValue("route").jsonObject.text("final"))
    }
}
