/*
 * Turns a Profile and a RoutingPolicy into desktop launch intents. A typed intent carries an IPC
 * transport, a JSON profile and a JSON local policy. A target-only intent carries only an optional
 * label and the policy. Each public entry point first filters by ProfileOrigin, then resolves
 * routing through RoutingPolicyResolver.resolveProfileAware. It rejects an invalid resolution with
 * require, which throws IllegalArgumentException. The private builders produce the JSON shapes,
 * and only NAIVE, VLESS, SSH and TRUSTTUNNEL map to a transport.
 */
package app.stop1984.desktop

import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.ipc.IpcV3Transport
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.DnsSource
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.routing.RoutingPolicyResolver

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * This set must match the transport mapping in the private toTypedLaunchIntent and the branches of
 * toH3TypedProfile. A type accepted here but missing there gives a null intent or a thrown error.
 */
fun Profile.isDesktopLaunchSupported(): Boolean =
    tunnelType == TunnelType.NAIVE ||
        tunnelType == TunnelType.VLESS ||
        tunnelType == TunnelType.SSH ||
        tunnelType == TunnelType.TRUSTTUNNEL

/**
 * Builds the profile JSON only to see whether it throws, then discards it. Null means the build
 * succeeded. Any exception becomes one fixed message, so unsupported tunnel types fail here
 * through the else branch of toH3TypedProfile.
 */
fun Profile.desktopLaunchPreflightError(): String? =
    runCatching { toH3TypedProfile() }.exceptionOrNull()?.let { "Managed profile render preflight failed" }

fun Profile.toTargetOnlyLaunchIntent(
    origin: ProfileOrigin,
    managedLabel: String?,
    routingPolicy: RoutingPolicy,
    profileOverride: ProfileRoutingOverride?,
): TargetOnlyLaunchIntent? {
    // Only managed profiles get a target-only intent; every other origin returns null.
    if (origin != ProfileOrigin.STOP1984_MANAGED) return null
    // The third argument is true here, the same opaque flag the managed branch of
    // toPreRolloutTypedLaunchIntent passes.
    val resolvedRouting = RoutingPolicyResolver.resolveProfileAware(
        this,
        routingPolicy,
        true,
        profileOverride,
    )
    // Invalid routing throws instead of returning null, so callers can tell it apart from a
    // rejected origin.
    require(resolvedRouting.isValid) { "Typed routing policy is invalid" }
    // A null or blank label is passed as null, and no profile JSON is included in this intent.
    return TargetOnlyLaunchIntent(
        managedLabel?.takeIf { it.isNotBlank() },
        resolvedRouting.policy.toH3LocalPolicy(),
    )
}

fun Profile.toTypedLaunchIntent(
    origin: ProfileOrigin,
    routingPolicy: RoutingPolicy,
    profileOverride: ProfileRoutingOverride? = null,
): TypedLaunchIntent? {
    // Only user-local profiles pass, and they resolve routing with the opaque flag false.
    if (origin != ProfileOrigin.USER_LOCAL) return null
    return toTypedLaunchIntent(
        routingPolicy = routingPolicy,
        profileOverride = profileOverride,
        opaqueProfile = false,
    )
}

fun Profile.toPreRolloutTypedLaunchIntent(
    origin: ProfileOrigin,
    trafficLimitBytes: Long?,
    routingPolicy: RoutingPolicy,
    profileOverride: ProfileRoutingOverride?,
): TypedLaunchIntent? = when (origin) {
    // Delegates to the public overload, whose origin check always passes on this branch.
    ProfileOrigin.USER_LOCAL -> toTypedLaunchIntent(origin, routingPolicy, profileOverride)
    // Managed profiles here get a full typed intent, with the profile JSON and the opaque flag
    // true.
    ProfileOrigin.STOP1984_MANAGED -> toTypedLaunchIntent(
        routingPolicy = routingPolicy,
        profileOverride = profileOverride,
        opaqueProfile = true,
    )
    // Temporary profiles need a positive limit: null, 0 or -5 give null, while 1048576 gives an
    // intent carrying that limit.
    ProfileOrigin.TEMPORARY -> trafficLimitBytes
        ?.takeIf { it > 0L }
        ?.let {
            toTypedLaunchIntent(
                routingPolicy = routingPolicy,
                profileOverride = profileOverride,
                opaqueProfile = false,
                trafficLimitBytes = it,
            )
        }
    // External subscriptions never produce a typed intent.
    ProfileOrigin.EXTERNAL_SUBSCRIPTION -> null
}

private fun Profile.toTypedLaunchIntent(
    routingPolicy: RoutingPolicy,
    profileOverride: ProfileRoutingOverride?,
    opaqueProfile: Boolean,
    trafficLimitBytes: Long? = null,
): TypedLaunchIntent? {
    // Routing is resolved before the transport check, so an unsupported tunnel type still resolves
    // and then returns null.
    val resolvedRouting = RoutingPolicyResolver.resolveProfileAware(
        this,
        routingPolicy,
        opaqueProfile,
        profileOverride,
    )

    val transport = when (tunnelType) {
        TunnelType.NAIVE -> IpcV3Transport.NAIVE
        TunnelType.VLESS -> IpcV3Transport.VLESS
        // SSH profiles travel as STUN_TLS, matching the "stun_tls" transport string written into
        // the profile JSON.
        TunnelType.SSH -> IpcV3Transport.STUN_TLS
        TunnelType.TRUSTTUNNEL -> IpcV3Transport.TRUST_TUNNEL
        else -> return null
    }

    // Validity is checked after the transport mapping, so an unsupported type returns null even
    // when its routing is invalid.
    require(resolvedRouting.isValid) { "Typed routing policy is invalid" }

    return TypedLaunchIntent(
        transport,
        toH3TypedProfile(),
        resolvedRouting.policy.toH3LocalPolicy(),
        trafficLimitBytes,
    )
}

/**
 * Each supported tunnel type gets its own flat JSON shape; any other type throws
 * IllegalStateException through error.
 */
private fun Profile.toH3TypedProfile(): kotlinx.serialization.json.JsonObject = when (tunnelType) {
    TunnelType.NAIVE -> buildJsonObject {
        put("transport", "naive")
        put("host", domain)
        put("port", naivePort)
        put("username", naiveUsername)
        put("password", naivePassword)
        put("tls_server_name", domain)
    }
    TunnelType.VLESS -> buildJsonObject {
        put("transport", "vless")
        put("host", domain)
        put("port", cdnPort)
        put("uuid", vlessUuid)
        put("security", vlessSecurity)
        put("stream_transport", "ws")
        put("websocket_path", vlessWsPath)
        // A blank SNI falls back to the profile domain.
        put("tls_server_name", vlessSni.ifBlank { domain })
        // The cdn_ip key is left out entirely when blank, not written as an empty string.
        if (cdnIp.isNotBlank()) put("cdn_ip", cdnIp)
        put("sni_fragment_enabled", sniFragmentEnabled)
        put("sni_fragment_delay_ms", sniFragmentDelayMs)
    }
    TunnelType.SSH -> buildJsonObject {
        put("transport", "stun_tls")
        put("host", domain)
        put("port", sshPort)
        put("username", sshUsername)
        put("auth", buildJsonObject {
            // Only a case-insensitive "key" selects key auth; any other value, including blank,
            // falls back to password auth.
            if (sshAuthType.equals("key", ignoreCase = true)) {
                put("mode", "key")
                put("private_key", sshPrivateKey)
                if (sshKeyPassphrase.isNotBlank()) put("passphrase", sshKeyPassphrase)
            } else {
                put("mode", "password")
                put("password", sshPassword)
            }
        })
        put("tunnel_transport", buildJsonObject {
            // The first match wins: websocket, then HTTP CONNECT when a proxy host is set, then
            // direct. For example, with websocket enabled and a proxy host filled in, the proxy
            // host is ignored.
            if (sshWsEnabled) {
                put("mode", "websocket")
                put("path", sshWsPath.ifBlank { "/" })
                put("use_tls", sshWsUseTls)
                put("tls_server_name", sshTlsSni.ifBlank { domain })
                put("host_header", sshWsCustomHost)
            } else if (sshHttpProxyHost.isNotBlank()) {
                put("mode", "http_connect")
                put("proxy_host", sshHttpProxyHost)
                put("proxy_port", sshHttpProxyPort)
                put("host_header", sshHttpProxyCustomHost)
                put("tls_after_connect", sshTlsEnabled)
                put("tls_server_name", sshTlsSni.ifBlank { domain })
            } else {
                put("mode", "direct")
                put("payload", sshPayload)
                put("use_tls", sshTlsEnabled)
                put("tls_server_name", sshTlsSni.ifBlank { domain })
            }
        })
        // The block is written when either credential is non-null, and the missing side becomes an
        // empty string.
        if (socksUsername != null || socksPassword != null) {
            put("socks_auth", buildJsonObject {
                put("username", socksUsername ?: "")
                put("password", socksPassword ?: "")
            })
        }
    }
    TunnelType.TRUSTTUNNEL -> buildJsonObject {
        put("transport", "trust_tunnel")
        put("hostname", domain)
        put("addresses", stringList(trustTunnelAddresses))
        put("username", trustTunnelUsername)
        put("password", trustTunnelPassword)
        put("dns_upstreams", stringList(trustTunnelDnsUpstreams))
        put("upstream_protocol", trustTunnelUpstreamProtocol)
        put("anti_dpi", trustTunnelAntiDpi)
        put("custom_sni", trustTunnelCustomSni)
        put("client_random", trustTunnelClientRandom)
        put("certificate", trustTunnelCertificate)
        put("skip_verification", trustTunnelSkipVerification)
        put("has_ipv6", trustTunnelHasIpv6)
        put("mtu", trustTunnelMtu)
    }
    else -> error("Unsupported H3 transport")
}

/**
 * Sorting makes the JSON independent of the rule order in the policy.
 */
private fun RoutingPolicy.toH3LocalPolicy(): kotlinx.serialization.json.JsonObject = buildJsonObject {
    put("dns", buildJsonObject {
        put("source", dns.source.value)
        put("route", dns.route.value)
        put("upstreams", buildJsonArray {
            // The upstreams array is always present but stays empty unless the source is CUSTOM.
            // Custom upstreams are deduplicated by canonical value.
            if (dns.source == DnsSource.CUSTOM) {
                dns.customUpstreams
                    .map { it.canonicalValue }
                    .distinct()
                    .sorted()
                    .forEach { add(it) }
            }
        })
    })
    put("split", buildJsonObject {
        put("enabled", splitEnabled)
        put("mode", splitMode.value)
        put("domains", buildJsonArray {
            // Domains and applications are sorted but not deduplicated, unlike DNS upstreams.
            activeRules.domains
                .map { it.suffix }
                .sorted()
                .forEach { add(it) }
        })
        put("applications", buildJsonArray {
            activeRules.applications
                .map { it.path }
                .sorted()
                .forEach { add(it) }
        })
    })
    put("lan_bypass", bypassLocalNetwork)
}

/**
 * Splits on commas, trims, drops empty pieces and removes repeats while keeping first-seen order,
 * with no sorting. For example, " a, b,,a " becomes ["a","b"], and an empty string becomes [].
 */
private fun stringList(value: String): kotlinx.serialization.json.JsonArray = buildJsonArray {
    value.split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .forEach { add(it) }
}
