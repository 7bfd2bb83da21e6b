/*
 * Converts an EffectiveTrafficPolicy into the sing-box "dns" and "route" JSON sections, plus the
 * address and exclusion lists for the TUN interface. renderSingBoxDns emits upstream servers
 * tagged by prefix and index, and always appends a "local" server. When domain routing is on, it
 * also adds a domain rule. renderSingBoxRoute stacks sniff, DNS hijack, bypass, domain and
 * application rules ahead of a final outbound. Both functions use putDomainMatchers, so the DNS
 * rule and the route rule match the same names. The route section's default_domain_resolver names
 * the "local" tag that renderSingBoxDns always emits.
 */
package app.stop1984.core.transport.singbox

import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.EffectiveDnsPolicy
import app.stop1984.core.routing.EffectiveTrafficPolicy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds an inactive, unsplit traffic policy that only carries the given DNS policy.
 */
fun EffectiveDnsPolicy.effectiveTrafficPolicy(): EffectiveTrafficPolicy =
    EffectiveTrafficPolicy(
        splitEnabled = false,
        splitMode = SplitTunnelingMode.ALLOW,
        bypassRoutes = emptyList(),
        domainSuffixes = emptyList(),
        applicationPaths = emptyList(),
        tunnelRouteInclusions = emptyList(),
        gatewayRouteExclusion = null,
        selectedDns = this,
    )

fun renderSingBoxDns(
    policy: EffectiveTrafficPolicy,
    vpnOutboundTag: String,
): JsonObject =
    buildJsonObject {
        val vpnDnsPolicy = policy.vpnDns
        val directDnsPolicy = policy.directDns
        // domainRouting is true only when both DNS policies are non-null, so the !! at the two
        // forEachIndexed calls below cannot throw.
        val domainRouting = policy.domainRoutingEnabled &&
            vpnDnsPolicy != null &&
            directDnsPolicy != null
        put(
            "servers",
            buildJsonArray {
                // Tags are a prefix plus the upstream's list index. For example, two VPN upstreams
                // and one direct upstream give vpn-dns-0, vpn-dns-1 and direct-dns-0.
                if (domainRouting) {
                    vpnDnsPolicy!!.upstreams.forEachIndexed { index, upstream ->
                        add(
                            renderSingBoxDnsServer(
                                upstream = upstream,
                                tag = "vpn-dns-$index",
                                vpnOutboundTag = vpnOutboundTag,
                                route = DnsRoute.VPN,
                            ),
                        )
                    }
                    directDnsPolicy!!.upstreams.forEachIndexed { index, upstream ->
                        add(
                            renderSingBoxDnsServer(
                                upstream = upstream,
                                tag = "direct-dns-$index",
                                vpnOutboundTag = vpnOutboundTag,
                                route = DnsRoute.DIRECT,
                            ),
                        )
                    }
                } else {
                    policy.selectedDns.upstreams.forEachIndexed { index, upstream ->
                        add(
                            renderSingBoxDnsServer(
                                upstream = upstream,
                                tag = "policy-dns-$index",
                                vpnOutboundTag = vpnOutboundTag,
                                route = policy.selectedDns.route,
                            ),
                        )
                    }
                }
                // The local server is appended after the policy servers in both branches, and the
                // route section's default_domain_resolver refers to it by tag.
                addJsonObject {
                    put("tag", "local")
                    put("type", "local")
                }
            },
        )
        if (domainRouting) {
            put(
                "rules",
                buildJsonArray {
                    add(
                        buildJsonObject {
                            putDomainMatchers(this, policy.domainSuffixes)
                            put("action", "route")
                            // The rule and final name only index 0 of the chosen side, so any
                            // further upstreams are emitted as servers that no rule here selects.
                            put(
                                "server",
                                if (policy.domainOutboundUsesVpn) "vpn-dns-0" else "direct-dns-0",
                            )
                        },
                    )
                },
            )
            put("final", if (policy.finalOutboundUsesVpn) "vpn-dns-0" else "direct-dns-0")
            put("reverse_mapping", true)
        } else {
            // Without domain routing, every query that reaches final goes to the first selected
            // upstream.
            put("final", "policy-dns-0")
        }
        put("strategy", "prefer_ipv4")
    }

fun renderSingBoxRoute(
    policy: EffectiveTrafficPolicy,
    vpnOutboundTag: String,
    vpnSupportsUdp: Boolean = true,
): JsonObject =
    buildJsonObject {
        // Route rules match top-down in this order. Sniff comes first so later domain matchers can
        // see sniffed names. DNS hijack follows, then bypass CIDRs, domain rules and application
        // rules.
        val routeRules =
            buildJsonArray {
                add(
                    buildJsonObject {
                        put("action", "sniff")
                    },
                )
                add(
                    buildJsonObject {
                        put("protocol", "dns")
                        put("action", "hijack-dns")
                    },
                )
                // Bypass CIDRs always route direct, regardless of split mode or domain and
                // application settings.
                if (policy.bypassRoutes.isNotEmpty()) {
                    add(
                        buildJsonObject {
                            put(
                                "ip_cidr",
                                buildJsonArray {
                                    policy.bypassRoutes.forEach { add(it) }
                                },
                            )
                            put("action", "route")
                            put("outbound", "direct")
                        },
                    )
                }
                if (policy.domainRoutingEnabled) {
                    add(
                        buildJsonObject {
                            putDomainMatchers(this, policy.domainSuffixes)
                            put("action", "route")
                            put(
                                "outbound",
                                if (policy.domainOutboundUsesVpn) vpnOutboundTag else "direct",
                            )
                        },
                    )
                }
                if (policy.applicationRoutingEnabled) {
                    add(
                        buildJsonObject {
                            put(
                                "process_path_regex",
                                buildJsonArray {
                                    // Each configured path becomes an anchored, case-insensitive
                                    // exact-match regex, so a path never matches as a substring of
                                    // a longer one.
                                    policy.applicationPaths.forEach { path ->
                                        add(exactWindowsProcessPathRegex(path))
                                    }
                                },
                            )
                            put("action", "route")
                            put(
                                "outbound",
                                if (policy.applicationOutboundUsesVpn) vpnOutboundTag else "direct",
                            )
                        },
                    )
                    // In Allow mode, every process not matched above goes direct.
                    if (policy.splitMode == SplitTunnelingMode.ALLOW) {
                        add(
                            buildJsonObject {
                                put(
                                    "process_path_regex",
                                    buildJsonArray {
                                        // ".+" matches any non-empty process path. Because it sits
                                        // after the application rule, listed processes are still
                                        // caught by that rule first.
                                        add(".+")
                                    },
                                )
                                put("action", "route")
                                put("outbound", "direct")
                            },
                        )
                    }
                }
            }

        // When the VPN outbound lacks UDP, the assembled rules go through streamOnlyUdpRules
        // together with the final outbound choice and the domain routing flag.
        val finalRules = if (vpnSupportsUdp) routeRules else streamOnlyUdpRules(
            rules = routeRules,
            vpnOutboundTag = vpnOutboundTag,
            finalUsesVpn = policy.finalTrafficOutboundUsesVpn,
            domainRouting = policy.domainRoutingEnabled,
        )
        put("rules", finalRules)
        // This outbound applies to traffic that no rule above matched.
        put("final", if (policy.finalTrafficOutboundUsesVpn) vpnOutboundTag else "direct")
        put("auto_detect_interface", true)
        put("default_domain_resolver", buildJsonObject { put("server", "local") })
    }

fun exactWindowsProcessPathRegex(path: String): String =
    buildString {
        // "(?i)" makes matching case-insensitive, and "^" with the closing "$" forces a whole-path
        // match. For example, C:\Apps\a.exe becomes (?i)^C:\\Apps\\a\.exe$, where the colon stays
        // unescaped because it is not in the set.
        append("(?i)^")
        path.forEach { character ->
            if (character in PROCESS_REGEX_META_CHARACTERS) append('\\')
            append(character)
        }
        append('$')
    }

/** Default IPv4/IPv6 routes plus the policy's tunnel route inclusions. */
fun singBoxTunRouteAddresses(policy: EffectiveTrafficPolicy): List<String> =
    (DEFAULT_TUN_ROUTES + policy.tunnelRouteInclusions).distinct()

fun singBoxTunRouteExclusions(
    policy: EffectiveTrafficPolicy,
    endpointRouteExclusion: String?,
): List<String> =
    buildList {
        // Order is endpoint exclusion, gateway exclusion, bypass routes, then direct-DNS
        // exclusions. Null entries are skipped, and distinct keeps only each value's first
        // position.
        endpointRouteExclusion?.let { add(it) }
        policy.gatewayRouteExclusion?.let { add(it) }
        addAll(policy.bypassRoutes)
        addAll(policy.directDnsRouteExclusions())
    }.distinct()

private fun putDomainMatchers(
    builder: JsonObjectBuilder,
    suffixes: List<String>,
) {
    // Each suffix is matched as an exact domain and, with a leading dot, as a parent of
    // subdomains. For example, example.com matches example.com and a.example.com but not
    // badexample.com.
    builder.put("domain", buildJsonArray { suffixes.forEach { add(it) } })
    builder.put("domain_suffix", buildJsonArray { suffixes.forEach { suffix -> add(".$suffix") } })
}

/**
 * Each of these characters gets a preceding backslash in exactWindowsProcessPathRegex. Path
 * characters outside the set, such as ':' or letters, are copied literally.
 */
private val PROCESS_REGEX_META_CHARACTERS = setOf(
    '\\', '.', '^', '$', '|', '?', '*', '+', '(', ')', '[', ']', '{', '}',
)

/**
 * The IPv4 and IPv6 default routes capture all traffic before inclusions are appended.
 */
private val DEFAULT_TUN_ROUTES = listOf("0.0.0.0/0", "::/0")
