/*
 * Builds a sing-box JSON configuration for a VLESS-over-WebSocket profile. The three render
 * overloads form a chain: a profile gets the default sing-box DNS policy, that policy is turned
 * into a traffic policy, and the last overload builds the config from it. That last overload first
 * checks the profile fields with require, which throws IllegalArgumentException before any JSON is
 * built. It then assembles the log, dns, tun inbound, outbound and route sections and encodes them
 * as pretty-printed text.
 */
package app.stop1984.core.transport.vless

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.DnsEngine
import app.stop1984.core.routing.EffectiveDnsPolicy
import app.stop1984.core.routing.EffectiveDnsPolicyResolver
import app.stop1984.core.routing.EffectiveTrafficPolicy
import app.stop1984.core.transport.singbox.RenderedSingBoxConfig
import app.stop1984.core.transport.singbox.effectiveTrafficPolicy
import app.stop1984.core.transport.singbox.renderSingBoxDns
import app.stop1984.core.transport.singbox.renderSingBoxRoute
import app.stop1984.core.transport.singbox.singBoxTunRouteAddresses
import app.stop1984.core.transport.singbox.singBoxTunRouteExclusions

import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class VlessSingBoxRenderer {
  private val json = Json {
    prettyPrint = true
  }

  /**
   * Resolves the profile's default DNS policy for the SING_BOX engine, so callers that pass only a
   * profile get the same config as an explicit policy would give.
   */
  fun render(profile: Profile): RenderedSingBoxConfig {
    val dnsPolicy = EffectiveDnsPolicyResolver.resolveProfileDefault(
      profile = profile,
      engine = DnsEngine.SING_BOX
    )
    return render(profile, dnsPolicy)
  }

  fun render(profile: Profile, dnsPolicy: EffectiveDnsPolicy): RenderedSingBoxConfig {
    return render(profile, dnsPolicy.effectiveTrafficPolicy())
  }

  /**
   * Each failed check throws IllegalArgumentException with its message, so an invalid profile
   * never produces partial JSON.
   */
  fun render(profile: Profile, trafficPolicy: EffectiveTrafficPolicy): RenderedSingBoxConfig {
    require(profile.tunnelType == TunnelType.VLESS) {
      "VLESS renderer only supports ${TunnelType.VLESS.value} profiles"
    }
    require(profile.domain.isNotBlank()) { "VLESS profile domain is required" }
    // The check strips every dash before counting, so any 32 hex digits pass, with dashes anywhere
    // or none at all.
    require(profile.vlessUuid.isUuid()) { "VLESS profile UUID is invalid" }
    require(profile.vlessTransport.lowercase(Locale.ROOT) == "ws") { "VLESS transport must be ws" }
    require(profile.vlessWsPath.startsWith('/')) { "VLESS WebSocket path must start with /" }
    require(profile.cdnPort in 1..65535) { "VLESS CDN port is invalid" }
    val security = profile.vlessSecurity.lowercase(Locale.ROOT)
    require(security == "tls" || security == "none") { "VLESS security must be tls or none" }
    // Fragment settings are checked only when fragmentation is on, and a delay of 0 is accepted.
    if (profile.sniFragmentEnabled) {
      require(security == "tls") { "VLESS TLS fragmentation requires TLS" }
      require(profile.sniFragmentDelayMs >= 0) { "VLESS fragment fallback delay is invalid" }
    }

    // A blank cdnIp means the client connects to the domain itself. The domain is still sent as
    // the WebSocket Host header, and SNI also falls back to it.
    val server = profile.cdnIp.ifBlank { profile.domain }
    val sni = profile.vlessSni.ifBlank { profile.domain }
    val config = buildJsonObject {
      put("log", buildJsonObject {
        put("level", "warn")
        put("timestamp", true)
      })
      put("dns", renderSingBoxDns(trafficPolicy, "vless"))
      putJsonArray("inbounds") {
        add(buildJsonObject {
          put("type", "tun")
          put("tag", "tun-in")
          put("interface_name", "Stop1984")
          putJsonArray("address") {
            add("172.19.0.1/30")
            add("fdfe:dcba:9876::1/126")
          }
          putJsonArray("route_address") {
            singBoxTunRouteAddresses(trafficPolicy).forEach { add(it) }
          }
          val routeExclusions = singBoxTunRouteExclusions(trafficPolicy, endpointRouteExclude(server))
          // The key is left out entirely, rather than written as an empty array, when there are no
          // exclusions.
          if (routeExclusions.isNotEmpty()) {
            putJsonArray("route_exclude_address") {
              routeExclusions.forEach { add(it) }
            }
          }
          put("auto_route", true)
          put("strict_route", true)
          put("stack", "mixed")
        })
      }
      putJsonArray("outbounds") {
        add(buildJsonObject {
          put("type", "vless")
          put("tag", "vless")
          put("server", server)
          put("server_port", profile.cdnPort)
          put("uuid", profile.vlessUuid)
          put("transport", buildJsonObject {
            put("type", "ws")
            put("path", profile.vlessWsPath)
            put("headers", buildJsonObject {
              put("Host", profile.domain)
            })
          })
          // The tls object is always written. With security "none" it holds only enabled=false.
          put("tls", buildJsonObject {
            put("enabled", security == "tls")
            if (security == "tls") {
              put("server_name", sni)
              if (profile.sniFragmentEnabled) {
                put("fragment", true)
                // The delay is written as a string with an ms suffix, so 200 becomes "200ms".
                put("fragment_fallback_delay", "${profile.sniFragmentDelayMs}ms")
              }
            }
          })
        })
        // Both helper outbounds use the same text for type and tag.
        add(taggedOutbound("direct", "direct"))
        add(taggedOutbound("block", "block"))
      }
      put("route", renderSingBoxRoute(trafficPolicy, "vless"))
    }

    return RenderedSingBoxConfig(json.encodeToString(JsonObject.serializer(), config))
  }

  private fun taggedOutbound(type: String, tag: String): JsonObject {
    return buildJsonObject {
      put("type", type)
      put("tag", tag)
    }
  }

  // Returns a /32 route exclusion when the endpoint is a literal IPv4 address, otherwise null.
  private fun endpointRouteExclude(endpoint: String): String? {
    val parts = endpoint.split('.')
    if (parts.size != 4) {
      return null
    }
    val isIpv4 = parts.all { part ->
      part.isNotEmpty() && part.all { it in '0'..'9' } && part.toIntOrNull() in 0..255
    }
    return if (isIpv4) "$endpoint/32" else null
  }

  private fun String.isUuid(): Boolean {
    // For example, "123e4567-e89b-12d3-a456-426614174000" becomes 32 hex characters and passes. A
    // value with 31 or 33 digits, or any non-hex letter, fails.
    val normalized = replace("-", "")
    return normalized.length == 32 && normalized.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
  }
}
