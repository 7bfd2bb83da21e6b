/*
 * Converts one DNS upstream into a sing-box DNS server JSON object. The protocol picks the type,
 * the TLS block and the optional path. A hostname upstream gets a domain_resolver pointing at the
 * server tagged local, and VPN-routed upstreams detour through the given outbound tag. Stamp
 * upstreams are rejected with IllegalArgumentException.
 */
package app.stop1984.core.transport.singbox

import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.DnsUpstreamProtocol
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val TLS_PROTOCOLS = setOf(
    DnsUpstreamProtocol.TLS,
    DnsUpstreamProtocol.HTTPS,
    DnsUpstreamProtocol.HTTPS3,
    DnsUpstreamProtocol.QUIC,
)

fun renderSingBoxDnsServer(
    upstream: DnsUpstream,
    tag: String,
    vpnOutboundTag: String,
    route: DnsRoute,
): JsonObject = when (upstream.protocol) {
    DnsUpstreamProtocol.STAMP -> throw IllegalArgumentException("sing-box does not support DNS stamps")
    else -> buildJsonObject {
        // HTTPS3 is emitted as h3, and every other protocol uses its own value string.
        put("type", if (upstream.protocol == DnsUpstreamProtocol.HTTPS3) "h3" else upstream.protocol.value)
        put("tag", tag)
        put("server", upstream.host)
        // The server_port key is left out entirely when the port is null.
        upstream.port?.let { put("server_port", it) }
        if (upstream.path.isNotEmpty()) {
            put("path", upstream.path)
        }
        if (upstream.protocol in TLS_PROTOCOLS) {
            put("tls", buildJsonObject {
                put("enabled", true)
                put("server_name", upstream.serverName)
            })
        }
        // Hostnames need a resolver of their own to reach the DNS server.
        if (!isIpLiteral(upstream.host)) {
            put("domain_resolver", buildJsonObject {
                put("server", "local")
            })
        }
        if (route == DnsRoute.VPN) {
            put("detour", vpnOutboundTag)
        }
    }
}

private fun isIpLiteral(host: String): Boolean =
    isIpv4Literal(host) || isIpv6Literal(host)

private fun isIpv4Literal(host: String): Boolean {
    val parts = host.split('.')
    return parts.size == 4 && parts.all { part -> part.isNotEmpty() && part.toIntOrNull()?.let { it in 0..255 } == true }
}

/**
 * Any host containing a colon counts, for example ::1.
 */
private fun isIpv6Literal(host: String): Boolean =
    host.contains(':')

/**
 * These overloads let Boolean and Int values be added as JSON primitives.
 */
private fun JsonObjectBuilder.put(key: String, value: Boolean) {
    put(key, JsonPrimitive(value))
}

private fun JsonObjectBuilder.put(key: String, value: Int) {
    put(key, JsonPrimitive(value))
}
