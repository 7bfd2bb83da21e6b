/*
 * Builds a sing-box JSON configuration for a Naive profile. The configuration has a TUN inbound, a
 * naive outbound over TLS, plain direct and block outbounds, and DNS and route sections produced
 * by the shared sing-box helpers. The three render overloads feed into each other. A profile alone
 * gets a default DNS policy, that DNS policy is turned into a traffic policy, and only the
 * traffic-policy overload checks the profile and builds the tree. The result is pretty-printed
 * text wrapped in RenderedSingBoxConfig.
 */
package app.stop1984.core.transport.naive

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.DnsEngine
import app.stop1984.core.routing.EffectiveDnsPolicy
import app.stop1984.core.routing.EffectiveDnsPolicyResolver
import app.stop1984.core.routing.EffectiveTrafficPolicy
import app.stop1984.core.routing.withStreamOnlyVpnDns
import app.stop1984.core.transport.singbox.RenderedSingBoxConfig
import app.stop1984.core.transport.singbox.effectiveTrafficPolicy
import app.stop1984.core.transport.singbox.renderSingBoxDns
import app.stop1984.core.transport.singbox.renderSingBoxRoute
import app.stop1984.core.transport.singbox.singBoxTunRouteAddresses
import app.stop1984.core.transport.singbox.singBoxTunRouteExclusions
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NaiveSingBoxRenderer {
    /**
     * One Json instance is reused for every render, and pretty printing only changes the layout of
     * the returned text.
     */
    private val json = Json { prettyPrint = true }

    fun render(profile: Profile): RenderedSingBoxConfig {
        val policy = EffectiveDnsPolicyResolver.resolveProfileDefault(profile, DnsEngine.SING_BOX)
        return render(profile, policy)
    }

    fun render(profile: Profile, dnsPolicy: EffectiveDnsPolicy): RenderedSingBoxConfig {
        return render(profile, dnsPolicy.effectiveTrafficPolicy())
    }

    fun render(profile: Profile, trafficPolicy: EffectiveTrafficPolicy): RenderedSingBoxConfig {
        // These checks run before any JSON is built, so a bad profile throws
        // IllegalArgumentException and no partial config is ever produced.
        require(profile.tunnelType == TunnelType.NAIVE) { "Naive renderer only supports ${TunnelType.NAIVE.value} profiles" }
        require(profile.domain.isNotBlank()) { "Naive profile domain is required" }
        // The range is inclusive, so zero and negative ports are rejected and 65535 is accepted.
        require(profile.naivePort in 1..65535) { "Naive profile port is invalid" }
        require(profile.naiveUsername.isNotBlank()) { "Naive profile username is required" }
        require(profile.naivePassword.isNotBlank()) { "Naive profile password is required" }

        val config = buildJsonObject {
            put(
                "log",
                buildJsonObject {
                    put("level", "warn")
                    put("timestamp", true)
                }
            )
            // Only the DNS section uses the policy as adjusted by withStreamOnlyVpnDns, while the
            // TUN and route sections below use trafficPolicy unchanged.
            put("dns", renderSingBoxDns(trafficPolicy.withStreamOnlyVpnDns(), "naive"))
            put(
                "inbounds",
                buildJsonArray {
                    add(
                        buildJsonObject {
                            put("type", "tun")
                            put("tag", "tun-in")
                            put("interface_name", "Stop1984")
                            put(
                                "address",
                                buildJsonArray {
                                    // The TUN interface gets one IPv4 /30 and one IPv6 /126
                                    // address.
                                    add("172.19.0.1/30")
                                    add("fdfe:dcba:9876::1/126")
                                }
                            )
                            put("route_address", buildJsonArray { singBoxTunRouteAddresses(trafficPolicy).forEach { add(it) } })
                            // When the server is an IPv4 literal, its /32 is added to the
                            // exclusions, and for a hostname null is passed. The key is written
                            // only if the combined list is non-empty, so an empty array never
                            // appears.
                            singBoxTunRouteExclusions(trafficPolicy, naiveEndpointRouteExclude(profile.domain)).let { routeExclude ->
                                if (routeExclude.isNotEmpty()) {
                                    put("route_exclude_address", buildJsonArray { routeExclude.forEach { add(it) } })
                                }
                            }
                            put("auto_route", true)
                            put("strict_route", true)
                            put("stack", "mixed")
                        }
                    )
                }
            )
            put(
                "outbounds",
                buildJsonArray {
                    add(
                        buildJsonObject {
                            put("type", "naive")
                            put("tag", "naive")
                            put("server", profile.domain)
                            put("server_port", profile.naivePort)
                            put("username", profile.naiveUsername)
                            put("password", profile.naivePassword)
                            put(
                                "tls",
                                buildJsonObject {
                                    put("enabled", true)
                                    // The SNI is always the profile domain, so an IP-literal
                                    // server sends that IP as server_name.
                                    put("server_name", profile.domain)
                                }
                            )
                        }
                    )
                    // These outbounds carry only a type and a tag, with no further options.
                    add(taggedOutbound("direct", "direct"))
                    add(taggedOutbound("block", "block"))
                }
            )
            // The outbound tag "naive" must stay equal to the tag given to the naive outbound
            // above, or the route would point at no outbound.
            put("route", renderSingBoxRoute(trafficPolicy, vpnOutboundTag = "naive", vpnSupportsUdp = false))
        }
        return RenderedSingBoxConfig(json.encodeToString(JsonObject.serializer(), config))
    }

    private fun taggedOutbound(type: String, tag: String): JsonObject {
        return buildJsonObject {
            put("type", type)
            put("tag", tag)
        }
    }

    private fun naiveEndpointRouteExclude(domain: String): String? {
        val segments = domain.split(".")
        if (segments.size != 4) return null
        // The digits-only test rejects forms like "+1" that toIntOrNull would accept, while
        // leading zeros such as "010" still pass.
        val isIpv4 = segments.all { segment ->
            segment.isNotEmpty() &&
                segment.all { it in '0'..'9' } &&
                segment.toIntOrNull()?.let { it in 0..255 } == true
        }
        return domain.takeIf { isIpv4 }?.let { "$it/32" }
    }
}
