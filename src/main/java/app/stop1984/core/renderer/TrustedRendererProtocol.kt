/*
 * Turns one size-limited local render request into one size-limited JSON response holding a tunnel
 * engine name and a base64url-encoded configuration. The raw bytes go through strict UTF-8
 * decoding, a duplicate-key check and JSON parsing; the correlation id is then taken before
 * anything else. After that, a failure becomes an error response carrying that id. The render step
 * checks the envelope, builds a Profile for one of four transports, builds a RoutingPolicy and
 * network context, and resolves them into a traffic policy. That policy is handed to the
 * transport's config renderer. No state is kept between calls; each call stands alone.
 */
package app.stop1984.core.renderer

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.ApplicationRule
import app.stop1984.core.routing.DnsEngine
import app.stop1984.core.routing.DnsPolicy
import app.stop1984.core.routing.DnsRoute
import app.stop1984.core.routing.DnsSource
import app.stop1984.core.routing.DnsUpstream
import app.stop1984.core.routing.DomainRule
import app.stop1984.core.routing.EffectiveTrafficPolicyResolver
import app.stop1984.core.routing.NetworkContext
import app.stop1984.core.routing.RoutingPolicy
import app.stop1984.core.routing.RoutingPolicyResolver
import app.stop1984.core.routing.SplitRuleSet
import app.stop1984.core.transport.naive.NaiveSingBoxRenderer
import app.stop1984.core.transport.stuntls.StunTlsConfigRenderer
import app.stop1984.core.transport.trusttunnel.TrustTunnelConfigRenderer
import app.stop1984.core.transport.vless.VlessSingBoxRenderer
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Strict local renderer request/response handler. */
@OptIn(ExperimentalSerializationApi::class)
object TrustedRendererProtocol {
    /**
     * Request ceiling of 256 KiB (262,144 bytes), checked on the raw bytes before any decoding.
     */
    const val MAX_REQUEST_BYTES: Int = 256 * 1024
    /**
     * Response ceiling of 1 MiB (1,048,576 bytes) on the encoded UTF-8 response.
     */
    const val MAX_RESPONSE_BYTES: Int = 1024 * 1024

    /**
     * Checks that fail before the correlation id is known throw to the caller instead of producing
     * a response, because an error response must echo that id. These are size, UTF-8, duplicate
     * keys, non-object root and a bad correlation id.
     */
    fun process(requestBytes: ByteArray): ByteArray {
        // An empty array fails as well as one over the limit, since the range starts at 1.
        require(requestBytes.size in 1..MAX_REQUEST_BYTES) { "trusted renderer request size is invalid" }
        val requestText = decodeStrictUtf8(requestBytes)
        // Runs on the raw text because the parsed JsonObject is a map and cannot show a key that
        // appeared twice.
        StrictJsonObjectKeys.requireUnique(requestText)
        val rootElement = json.parseToJsonElement(requestText)
        require(rootElement is JsonObject) { "trusted renderer request must be an object" }
        val request = rootElement
        val correlationId = request.requiredString(
            key = "correlation_id",
            minLength = 26,
            maxLength = 26,
        )
        // After the length check, the id must also match CORRELATION_ID; only then is it echoed
        // back in every response.
        require(CORRELATION_ID.matches(correlationId)) { "trusted renderer correlation id is invalid" }
        // RendererViolation is caught first so its specific code survives. Any other exception
        // becomes RENDER_FAILED, so no exception text reaches the response.
        val response = try {
            render(request, correlationId)
        } catch (violation: RendererViolation) {
            errorResponse(correlationId, violation.code)
        } catch (_: Exception) {
            errorResponse(correlationId, RendererErrorCode.RENDER_FAILED)
        }
        val encoded = json.encodeToString(JsonObject.serializer(), response).encodeToByteArray()
        // Responses within the limit are returned as is. A larger one, such as a big rendered
        // config, is replaced by a small OUTPUT_TOO_LARGE error with the same correlation id.
        if (encoded.size <= MAX_RESPONSE_BYTES) return encoded
        val fallback = errorResponse(correlationId, RendererErrorCode.OUTPUT_TOO_LARGE)
        val fallbackBytes = json.encodeToString(JsonObject.serializer(), fallback).encodeToByteArray()
        // The fallback holds only fixed fields and a 26-character diagnostic id, so this check
        // guards the one path that still throws after rendering.
        require(fallbackBytes.size <= MAX_RESPONSE_BYTES) { "trusted renderer error response is too large" }
        return fallbackBytes
    }

    /**
     * Validation order decides which error code is reported. Envelope faults give INVALID_REQUEST,
     * profile faults give INVALID_PROFILE, policy faults give INVALID_POLICY, and renderer faults
     * give RENDER_FAILED.
     */
    private fun render(request: JsonObject, correlationId: String): JsonObject {
        request.requireKeys(
            required = setOf(
                "schema_version",
                "message_type",
                "correlation_id",
                "secret_payload",
                "local_policy",
                "network_context",
            ),
            errorCode = RendererErrorCode.INVALID_REQUEST,
        )
        // Both the outer request and the secret payload accept only schema version 1.
        request.requireInt("schema_version", 1, 1, RendererErrorCode.INVALID_REQUEST)
        request.requireStringValue("message_type", "render_request", RendererErrorCode.INVALID_REQUEST)
        val secret = request.requireObject("secret_payload", RendererErrorCode.INVALID_REQUEST)
        secret.requireKeys(setOf("schema_version", "schema", "member_id", "transport", "profile"), errorCode = RendererErrorCode.INVALID_REQUEST)
        secret.requireInt("schema_version", 1, 1, RendererErrorCode.INVALID_REQUEST)
        secret.requireStringValue(
            key = "schema",
            expected = "stop1984.credential-envelope.secret-payload",
            errorCode = RendererErrorCode.INVALID_REQUEST,
        )
        val memberId = secret.requiredString("member_id", 26, 26, RendererErrorCode.INVALID_REQUEST)
        // The lazy message block throws RendererViolation itself, so a mismatch reaches the caller
        // as INVALID_REQUEST rather than an IllegalArgumentException. The same pattern is used by
        // the other require calls in this object.
        require(MEMBER_ID.matches(memberId)) { throw RendererViolation(RendererErrorCode.INVALID_REQUEST) }
        val transport = secret.requiredString("transport", 1, 32, RendererErrorCode.INVALID_REQUEST)
        // An unknown transport gets its own UNSUPPORTED_TRANSPORT code before the profile is
        // looked at.
        if (transport !in TRANSPORTS) throw RendererViolation(RendererErrorCode.UNSUPPORTED_TRANSPORT)
        val profileObject = secret.requireObject("profile", RendererErrorCode.INVALID_PROFILE)
        // The profile repeats the transport name, and it must equal the envelope's value, so a
        // profile cannot be parsed under a different transport.
        profileObject.requireStringValue("transport", transport, RendererErrorCode.INVALID_PROFILE)
        val networkObject = request.requireObject("network_context", RendererErrorCode.INVALID_REQUEST)
        // Parsed before the profile because the stun_tls profile needs local_proxy_port from the
        // network context.
        val network = parseNetworkContext(networkObject)
        val profile = parseProfile(transport, profileObject, network.localProxyPort)
        val localPolicy = parseLocalPolicy(request.requireObject("local_policy", RendererErrorCode.INVALID_POLICY))
        // trust_tunnel resolves DNS for its own engine. Every other transport resolves for
        // SING_BOX, including stun_tls, whose rendered engine name is different.
        val engine = if (transport == "trust_tunnel") DnsEngine.TRUST_TUNNEL else DnsEngine.SING_BOX
        // runCatching also catches RendererViolation here, so any failure inside either resolver
        // is reported as INVALID_POLICY.
        val effectivePolicy = runCatching {
            RoutingPolicyResolver.resolve(profile, localPolicy, isManagedProfile = false)
        }.getOrElse { throw RendererViolation(RendererErrorCode.INVALID_POLICY) }
        val effectiveTraffic = runCatching {
            EffectiveTrafficPolicyResolver.resolve(profile, effectivePolicy, network.context, engine)
        }.getOrElse { throw RendererViolation(RendererErrorCode.INVALID_POLICY) }
        // Unlike the resolvers above, a RendererViolation raised during rendering keeps its code.
        // Only other throwables are turned into RENDER_FAILED.
        val rendered = runCatching {
            when (transport) {
                "trust_tunnel" -> RenderedConfig(
                    engine = "trust_tunnel",
                    config = TrustTunnelConfigRenderer().render(
                        profile = profile,
                        trafficPolicy = effectiveTraffic,
                        captureIpv6 = network.captureIpv6,
                        boundInterface = network.interfaceName,
                    ).toml,
                )

                "naive" -> RenderedConfig(
                    engine = "sing_box",
                    config = NaiveSingBoxRenderer().render(profile, effectiveTraffic).json,
                )

                "vless" -> RenderedConfig(
                    engine = "sing_box",
                    config = VlessSingBoxRenderer().render(profile, effectiveTraffic).json,
                )

                "stun_tls" -> RenderedConfig(
                    engine = "stun_tls",
                    config = StunTlsConfigRenderer().render(profile, effectiveTraffic).json,
                )

                else -> throw RendererViolation(RendererErrorCode.UNSUPPORTED_TRANSPORT)
            }
        }.getOrElse { throwable ->
            if (throwable is RendererViolation) throw throwable
            throw RendererViolation(RendererErrorCode.RENDER_FAILED)
        }
        return buildJsonObject {
            put("schema_version", 1)
            put("message_type", "render_response")
            put("correlation_id", correlationId)
            put("ok", true)
            put("engine", rendered.engine)
            // The config text is UTF-8 encoded and then base64url-encoded without padding, so the
            // response field contains only URL-safe characters.
            put("config", Base64.getUrlEncoder().withoutPadding().encodeToString(rendered.config.encodeToByteArray()))
        }
    }

    /**
     * localProxyPort is passed only to the stun_tls parser; the other transports ignore it.
     */
    private fun parseProfile(transport: String, value: JsonObject, localProxyPort: Int): Profile = when (transport) {
        "trust_tunnel" -> parseTrustTunnelProfile(value)
        "naive" -> parseNaiveProfile(value)
        "vless" -> parseVlessProfile(value)
        "stun_tls" -> parseStunTlsProfile(value, localProxyPort)
        else -> throw RendererViolation(RendererErrorCode.UNSUPPORTED_TRANSPORT)
    }

    /**
     * Each Profile built here gets the fixed name "user-local"; the server and credentials come
     * from the payload.
     */
    private fun parseTrustTunnelProfile(value: JsonObject): Profile {
        value.requireKeys(
            required = setOf(
                "transport",
                "hostname",
                "addresses",
                "username",
                "password",
                "dns_upstreams",
                "upstream_protocol",
                "anti_dpi",
                "custom_sni",
                "client_random",
                "certificate",
                "skip_verification",
                "has_ipv6",
                "mtu",
            ),
            errorCode = RendererErrorCode.INVALID_PROFILE,
        )
        val protocol = value.requiredString("upstream_protocol", 1, 16, RendererErrorCode.INVALID_PROFILE)
        // Only "auto", "http2" and "http3" are accepted; any other protocol is an INVALID_PROFILE.
        if (protocol !in setOf("auto", "http2", "http3")) throw RendererViolation(RendererErrorCode.INVALID_PROFILE)
        // Addresses take 1 to 8 entries of 3 to 512 characters each, and DNS upstreams 0 to 8.
        // Both lists are joined with commas, so ["a.example","b.example"] becomes
        // "a.example,b.example". The MTU must lie between 576 and 9000.
        return Profile(
            tunnelType = TunnelType.TRUSTTUNNEL,
            name = "user-local",
            domain = value.requireHost("hostname"),
            trustTunnelAddresses = value.requireStringList("addresses", 1, 8, 3, 512, RendererErrorCode.INVALID_PROFILE)
                .joinToString(","),
            trustTunnelUsername = value.requireSecret("username"),
            trustTunnelPassword = value.requireSecret("password"),
            trustTunnelDnsUpstreams = value.requireStringList("dns_upstreams", 0, 8, 1, 512, RendererErrorCode.INVALID_PROFILE)
                .joinToString(","),
            trustTunnelUpstreamProtocol = protocol,
            trustTunnelAntiDpi = value.requireBoolean("anti_dpi", RendererErrorCode.INVALID_PROFILE),
            trustTunnelCustomSni = value.requiredString("custom_sni", 0, 253, RendererErrorCode.INVALID_PROFILE),
            trustTunnelClientRandom = value.requireOptionalSecret("client_random"),
            trustTunnelCertificate = value.requiredString("certificate", 0, 16_384, RendererErrorCode.INVALID_PROFILE),
            trustTunnelSkipVerification = value.requireBoolean("skip_verification", RendererErrorCode.INVALID_PROFILE),
            trustTunnelHasIpv6 = value.requireBoolean("has_ipv6", RendererErrorCode.INVALID_PROFILE),
            trustTunnelMtu = value.requireInt("mtu", TrustTunnelConfigRenderer.MIN_MTU, TrustTunnelConfigRenderer.MAX_MTU, RendererErrorCode.INVALID_PROFILE),
        )
    }

    /**
     * socks_auth is the only optional top-level key. The auth and tunnel_transport objects each
     * choose their own required keys from their "mode" value.
     */
    private fun parseStunTlsProfile(value: JsonObject, localProxyPort: Int): Profile {
        value.requireKeys(setOf("transport", "host", "port", "username", "auth", "tunnel_transport"), setOf("socks_auth"), RendererErrorCode.INVALID_PROFILE)
        val auth = value.requireObject("auth", RendererErrorCode.INVALID_PROFILE)
        val authMode = auth.requiredString("mode", 1, 16, RendererErrorCode.INVALID_PROFILE)
        // "password" mode needs exactly a password. "key" mode needs a private key and may add a
        // passphrase; any other mode is rejected.
        when (authMode) {
            "password" -> auth.requireKeys(setOf("mode", "password"), errorCode = RendererErrorCode.INVALID_PROFILE)
            "key" -> auth.requireKeys(setOf("mode", "private_key"), setOf("passphrase"), RendererErrorCode.INVALID_PROFILE)
            else -> throw RendererViolation(RendererErrorCode.INVALID_PROFILE)
        }
        val tunnel = value.requireObject("tunnel_transport", RendererErrorCode.INVALID_PROFILE)
        val tunnelMode = tunnel.requiredString("mode", 1, 32, RendererErrorCode.INVALID_PROFILE)
        // The key set for each tunnel mode guarantees that the fields read below exist. For
        // example, use_tls is present for direct and websocket, and tls_after_connect for
        // http_connect.
        when (tunnelMode) {
            "direct" -> tunnel.requireKeys(setOf("mode", "payload", "use_tls", "tls_server_name"), errorCode = RendererErrorCode.INVALID_PROFILE)
            "http_connect" -> tunnel.requireKeys(setOf("mode", "proxy_host", "proxy_port", "host_header", "tls_after_connect", "tls_server_name"), errorCode = RendererErrorCode.INVALID_PROFILE)
            "websocket" -> tunnel.requireKeys(setOf("mode", "path", "use_tls", "tls_server_name", "host_header"), errorCode = RendererErrorCode.INVALID_PROFILE)
            else -> throw RendererViolation(RendererErrorCode.INVALID_PROFILE)
        }
        // Without socks_auth both SOCKS5 credentials stay null. With it, an empty username or
        // password also becomes null through ifEmpty.
        val socksAuth = if (value["socks_auth"] != null) {
            value.requireObject("socks_auth", RendererErrorCode.INVALID_PROFILE).also {
                it.requireKeys(setOf("username", "password"), errorCode = RendererErrorCode.INVALID_PROFILE)
            }
        } else {
            null
        }
        val websocket = tunnelMode == "websocket"
        // stun_tls is carried as an SSH profile whose SOCKS listener is loopback on the local proxy
        // port, while the remote host goes into domain.
        return Profile(
            tunnelType = TunnelType.SSH,
            name = "user-local",
            domain = value.requireHost("host"),
            tcpListenPort = localProxyPort,
            tcpListenHost = "127.0.0.1",
            socksUsername = socksAuth?.requireOptionalSecret("username")?.ifEmpty { null },
            socksPassword = socksAuth?.requireOptionalSecret("password")?.ifEmpty { null },
            sshUsername = value.requireSecret("username"),
            sshPassword = if (authMode == "password") auth.requireSecret("password") else "",
            sshPort = value.requireInt("port", 1, 65535, RendererErrorCode.INVALID_PROFILE),
            sshPrivateKey = if (authMode == "key") auth.requiredString("private_key", 1, 32_768, RendererErrorCode.INVALID_PROFILE) else "",
            sshKeyPassphrase = auth["passphrase"]?.let { auth.requireOptionalSecret("passphrase") } ?: "",
            sshAuthType = authMode,
            sshTlsEnabled = if (tunnelMode == "direct" || tunnelMode == "websocket") tunnel.requireBoolean("use_tls", RendererErrorCode.INVALID_PROFILE) else tunnel.requireBoolean("tls_after_connect", RendererErrorCode.INVALID_PROFILE),
            sshTlsSni = tunnel.requireHost("tls_server_name"),
            sshHttpProxyHost = tunnel["proxy_host"]?.let { tunnel.requireHost("proxy_host") } ?: "",
            sshHttpProxyPort = tunnel["proxy_port"]?.let { tunnel.requireInt("proxy_port", 1, 65535, RendererErrorCode.INVALID_PROFILE) } ?: 8080,
            sshHttpProxyCustomHost = tunnel["host_header"]?.let { tunnel.requiredString("host_header", 0, 253, RendererErrorCode.INVALID_PROFILE) } ?: "",
            sshWsEnabled = websocket,
            sshPayload = tunnel["payload"]?.let { tunnel.requiredString("payload", 0, 8192, RendererErrorCode.INVALID_PROFILE) } ?: "",
            sshWsPath = if (websocket) tunnel.requiredString("path", 1, 2048, RendererErrorCode.INVALID_PROFILE).also { if (!it.startsWith('/')) throw RendererViolation(RendererErrorCode.INVALID_PROFILE) } else "/",
            sshWsUseTls = if (websocket) tunnel.requireBoolean("use_tls", RendererErrorCode.INVALID_PROFILE) else true,
            sshWsCustomHost = if (websocket) tunnel.requiredString("host_header", 0, 253, RendererErrorCode.INVALID_PROFILE) else "",
        )
    }

    private fun parseNaiveProfile(value: JsonObject): Profile {
        value.requireKeys(
            required = setOf("transport", "host", "port", "username", "password", "tls_server_name"),
            errorCode = RendererErrorCode.INVALID_PROFILE,
        )
        val host = value.requireHost("host")
        // The host must equal tls_server_name. For example, host "a.example" with server name
        // "b.example" fails as INVALID_PROFILE.
        require(host == value.requireHost("tls_server_name")) { throw RendererViolation(RendererErrorCode.INVALID_PROFILE) }
        return Profile(
            tunnelType = TunnelType.NAIVE,
            name = "user-local",
            domain = host,
            naivePort = value.requireInt("port", 1, 65535, RendererErrorCode.INVALID_PROFILE),
            naiveUsername = value.requireSecret("username"),
            naivePassword = value.requireSecret("password"),
        )
    }

    /**
     * cdn_ip is the only optional key; when it is absent cdnIp is an empty string.
     */
    private fun parseVlessProfile(value: JsonObject): Profile {
        value.requireKeys(
            required = setOf(
                "transport",
                "host",
                "port",
                "uuid",
                "security",
                "stream_transport",
                "websocket_path",
                "tls_server_name",
                "sni_fragment_enabled",
                "sni_fragment_delay_ms",
            ),
            optional = setOf("cdn_ip"),
            errorCode = RendererErrorCode.INVALID_PROFILE,
        )
        val vlessUuid = value.requiredString("uuid", 36, 36, RendererErrorCode.INVALID_PROFILE)
        // The UUID must be exactly 36 characters and also match the UUID pattern.
        require(UUID.matches(vlessUuid)) { throw RendererViolation(RendererErrorCode.INVALID_PROFILE) }
        val vlessSecurity = value.requiredString("security", 1, 16, RendererErrorCode.INVALID_PROFILE)
        require(vlessSecurity in setOf("tls", "none")) { throw RendererViolation(RendererErrorCode.INVALID_PROFILE) }
        // Only the "ws" stream transport is accepted, which is why the websocket path below is
        // always required.
        value.requireStringValue("stream_transport", "ws", RendererErrorCode.INVALID_PROFILE)
        val webSocketPath = value.requiredString("websocket_path", 1, 2048, RendererErrorCode.INVALID_PROFILE)
        require(webSocketPath.startsWith('/')) { throw RendererViolation(RendererErrorCode.INVALID_PROFILE) }
        val fragmentEnabled = value.requireBoolean("sni_fragment_enabled", RendererErrorCode.INVALID_PROFILE)
        // SNI fragmentation is allowed only when security is "tls". With security "none" and
        // fragmentation on, the profile is rejected, but the delay value is still range-checked
        // either way.
        if (fragmentEnabled) {
            require(vlessSecurity == "tls") { throw RendererViolation(RendererErrorCode.INVALID_PROFILE) }
        }
        return Profile(
            tunnelType = TunnelType.VLESS,
            name = "user-local",
            domain = value.requireHost("host"),
            vlessUuid = vlessUuid,
            vlessSecurity = vlessSecurity,
            vlessTransport = "ws",
            vlessWsPath = webSocketPath,
            vlessSni = value.requireHost("tls_server_name"),
            cdnIp = value["cdn_ip"]?.let { value.requireHost("cdn_ip") } ?: "",
            cdnPort = value.requireInt("port", 1, 65535, RendererErrorCode.INVALID_PROFILE),
            sniFragmentEnabled = fragmentEnabled,
            sniFragmentDelayMs = value.requireInt("sni_fragment_delay_ms", 0, 60_000, RendererErrorCode.INVALID_PROFILE),
        )
    }

    private fun parseLocalPolicy(value: JsonObject): RoutingPolicy {
        value.requireKeys(setOf("dns", "split", "lan_bypass"), errorCode = RendererErrorCode.INVALID_POLICY)
        val dns = value.requireObject("dns", RendererErrorCode.INVALID_POLICY)
        dns.requireKeys(setOf("source", "route", "upstreams"), errorCode = RendererErrorCode.INVALID_POLICY)
        // fromValue returning null for an unknown name is turned into INVALID_POLICY.
        val source = DnsSource.fromValue(dns.requiredString("source", 1, 16, RendererErrorCode.INVALID_POLICY))
            ?: throw RendererViolation(RendererErrorCode.INVALID_POLICY)
        val route = DnsRoute.fromValue(dns.requiredString("route", 1, 16, RendererErrorCode.INVALID_POLICY))
            ?: throw RendererViolation(RendererErrorCode.INVALID_POLICY)
        // The count range depends on the DNS source. CUSTOM needs 1 to 8 upstreams, while any
        // other source must send an empty list, because the range is 0..0. Each entry must parse
        // as a DnsUpstream.
        val upstreams = dns.requireStringList(
            key = "upstreams",
            minimum = if (source == DnsSource.CUSTOM) 1 else 0,
            maximum = if (source == DnsSource.CUSTOM) 8 else 0,
            minLength = 1,
            maxLength = 512,
            errorCode = RendererErrorCode.INVALID_POLICY,
        ).map { DnsUpstream.parse(it) ?: throw RendererViolation(RendererErrorCode.INVALID_POLICY) }
        val split = value.requireObject("split", RendererErrorCode.INVALID_POLICY)
        split.requireKeys(setOf("enabled", "mode", "domains", "applications"), errorCode = RendererErrorCode.INVALID_POLICY)
        val mode = when (split.requiredString("mode", 1, 16, RendererErrorCode.INVALID_POLICY)) {
            "allow" -> SplitTunnelingMode.ALLOW
            "disallow" -> SplitTunnelingMode.DISALLOW
            else -> throw RendererViolation(RendererErrorCode.INVALID_POLICY)
        }
        // Rules are parsed and validated even when split tunneling is disabled. Duplicate entries
        // collapse because both lists are turned into sets.
        val rules = SplitRuleSet(
            applications = split.requireStringList("applications", 0, 128, 1, 1024, RendererErrorCode.INVALID_POLICY)
                .map { ApplicationRule.parse(it) ?: throw RendererViolation(RendererErrorCode.INVALID_POLICY) }
                .toSet(),
            domains = split.requireStringList("domains", 0, 256, 1, 253, RendererErrorCode.INVALID_POLICY)
                .map { DomainRule.parse(it) ?: throw RendererViolation(RendererErrorCode.INVALID_POLICY) }
                .toSet(),
        )
        // The one parsed rule set goes only to the list that matches the mode. For "allow",
        // allowedRules gets the rules and excludedRules is empty, and "disallow" does the reverse.
        return RoutingPolicy(
            splitEnabled = split.requireBoolean("enabled", RendererErrorCode.INVALID_POLICY),
            splitMode = mode,
            onlyRules = if (mode == SplitTunnelingMode.ALLOW) rules else SplitRuleSet(),
            exceptRules = if (mode == SplitTunnelingMode.DISALLOW) rules else SplitRuleSet(),
            bypassLocalNetwork = value.requireBoolean("lan_bypass", RendererErrorCode.INVALID_POLICY),
            dns = DnsPolicy(
                source = source,
                route = route,
                customUpstreams = if (source == DnsSource.CUSTOM) upstreams else emptyList(),
            ),
        )
    }

    /**
     * Failures here are reported as INVALID_REQUEST, not INVALID_POLICY, because the network
     * context belongs to the envelope.
     */
    private fun parseNetworkContext(value: JsonObject): RendererNetworkContext {
        value.requireKeys(
            required = setOf(
                "interface_index",
                "interface_name",
                "default_gateway",
                "system_dns",
                "on_link_prefixes",
                "capture_ipv6",
                "local_proxy_port",
            ),
            errorCode = RendererErrorCode.INVALID_REQUEST,
        )
        // Up to 8 system DNS entries are accepted; each must parse as a DnsUpstream or the request
        // fails.
        val systemDns = value.requireStringList(
            key = "system_dns",
            minimum = 0,
            maximum = 8,
            minLength = 1,
            maxLength = 512,
            errorCode = RendererErrorCode.INVALID_REQUEST,
        ).map { DnsUpstream.parse(it) ?: throw RendererViolation(RendererErrorCode.INVALID_REQUEST) }
        val interfaceName = value.requiredString("interface_name", 1, 256, RendererErrorCode.INVALID_REQUEST)
        // A NUL, carriage return or line feed in the interface name is rejected.
        require(interfaceName.none { it == '\u0000' || it == '\r' || it == '\n' }) {
            throw RendererViolation(RendererErrorCode.INVALID_REQUEST)
        }
        // The interface index must be at least 1. An empty default gateway becomes null, meaning
        // no gateway. Each on-link prefix must be 3 to 64 characters, with up to 128 prefixes.
        return RendererNetworkContext(
            context = NetworkContext(
                physicalInterfaceIndex = value.requireInt("interface_index", 1, Int.MAX_VALUE, RendererErrorCode.INVALID_REQUEST),
                defaultGateway = value.requiredString("default_gateway", 0, 64, RendererErrorCode.INVALID_REQUEST).ifEmpty { null },
                systemDnsUpstreams = systemDns,
                onLinkPrefixes = value.requireStringList("on_link_prefixes", 0, 128, 3, 64, RendererErrorCode.INVALID_REQUEST),
            ),
            interfaceName = interfaceName,
            captureIpv6 = value.requireBoolean("capture_ipv6", RendererErrorCode.INVALID_REQUEST),
            localProxyPort = value.requireInt("local_proxy_port", 1, 65535, RendererErrorCode.INVALID_REQUEST),
        )
    }

    /**
     * Error responses share the success header fields but put ok=false, the enum name as
     * error_code, and a new diagnostic id in place of engine and config.
     */
    private fun errorResponse(correlationId: String, code: RendererErrorCode): JsonObject = buildJsonObject {
        put("schema_version", 1)
        put("message_type", "render_response")
        put("correlation_id", correlationId)
        put("ok", false)
        put("error_code", code.name)
        put("diagnostic_id", newCorrelationId())
    }

    /**
     * 16 random bytes encode to 22 base64url characters without padding, so the result is "cor_"
     * plus 22, or 26 characters in all. A new SecureRandom is created on each call.
     */
    private fun newCorrelationId(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return "cor_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * REPORT makes malformed or unmappable input throw CharacterCodingException instead of being
     * silently swapped for a replacement character.
     */
    private fun decodeStrictUtf8(value: ByteArray): String = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(value))
        .toString()

    /**
     * One shared instance both parses requests and encodes responses.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = false
    }
}

/*
 * JSON validation helpers for renderer requests and profiles. Each helper checks a key's presence,
 * JSON type and bounds and throws RendererViolation with the caller's error code on any mismatch;
 * otherwise it returns the typed value. Callers choose the code, so one helper can report failures
 * for different sections.
 */
internal val CORRELATION_ID = Regex("^cor_[A-Za-z0-9_-]{22}$")
internal val MEMBER_ID = Regex("^mem_[A-Za-z0-9_-]{22}$")
internal val UUID = Regex(
    "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
)
internal val TRANSPORTS = setOf("naive", "trust_tunnel", "stun_tls", "vless")

internal fun JsonObject.requireKeys(
    required: Set<String>,
    optional: Set<String> = emptySet(),
    errorCode: RendererErrorCode,
) {
    // The set must match exactly: a missing required key fails, and so does any key in neither
    // set.
    if (!keys.containsAll(required) || keys.any { it !in required && it !in optional }) {
        throw RendererViolation(errorCode)
    }
}

internal fun JsonObject.requireObject(key: String, errorCode: RendererErrorCode): JsonObject =
    this[key] as? JsonObject ?: throw RendererViolation(errorCode)

internal fun JsonObject.requiredString(
    key: String,
    minLength: Int,
    maxLength: Int,
    errorCode: RendererErrorCode = RendererErrorCode.INVALID_REQUEST,
): String {
    val value = this[key] as? JsonPrimitive
        ?: throw RendererViolation(errorCode)
    // Numbers, booleans and null fail the isString test, so 42 is rejected where "42" is expected;
    // length is counted in UTF-16 chars.
    if (!value.isString || value.content.length !in minLength..maxLength) {
        throw RendererViolation(errorCode)
    }
    return value.content
}

internal fun JsonObject.requireStringValue(
    key: String,
    expected: String,
    errorCode: RendererErrorCode,
) {
    // Using expected.length as both bounds makes a wrong-length value fail inside requiredString
    // with the same code.
    if (requiredString(key, expected.length, expected.length, errorCode) != expected) {
        throw RendererViolation(errorCode)
    }
}

internal fun JsonObject.requireInt(
    key: String,
    minimum: Int,
    maximum: Int,
    errorCode: RendererErrorCode,
): Int {
    val primitive = this[key] as? JsonPrimitive
        ?: throw RendererViolation(errorCode)
    // intOrNull would parse the content of "5", so quoted numbers are turned away here.
    if (primitive.isString) {
        throw RendererViolation(errorCode)
    }
    // Fractions such as 3.5, values outside Int and values outside the range all give null and
    // throw.
    return primitive.intOrNull?.takeIf { it in minimum..maximum }
        ?: throw RendererViolation(errorCode)
}

internal fun JsonObject.requireBoolean(
    key: String,
    errorCode: RendererErrorCode,
): Boolean {
    val primitive = this[key] as? JsonPrimitive
        ?: throw RendererViolation(errorCode)
    // The same guard keeps the string "true" from passing as a boolean.
    if (primitive.isString) {
        throw RendererViolation(errorCode)
    }
    return primitive.booleanOrNull
        ?: throw RendererViolation(errorCode)
}

internal fun JsonObject.requireStringList(
    key: String,
    minimum: Int,
    maximum: Int,
    minLength: Int,
    maxLength: Int,
    errorCode: RendererErrorCode,
): List<String> {
    val array = this[key] as? JsonArray
        ?: throw RendererViolation(errorCode)
    // The count is checked before any element is read.
    if (array.size !in minimum..maximum) {
        throw RendererViolation(errorCode)
    }
    return array.map { element ->
        (element as? JsonPrimitive)
            ?.takeIf { it.isString && it.content.length in minLength..maxLength }
            ?.content
            ?: throw RendererViolation(errorCode)
    }.also { values ->
        // Duplicate entries are rejected.
        if (values.toSet().size != values.size) {
            // Comparison is exact, so "a" and "A" count as distinct entries.
            throw RendererViolation(errorCode)
        }
    }
}

internal fun JsonObject.requireHost(key: String): String =
    requiredString(key, 1, 253, RendererErrorCode.INVALID_PROFILE)
        .also { value ->
            if (value.any { it <= ' ' || it == '\u007F' }) {
                throw RendererViolation(RendererErrorCode.INVALID_PROFILE)
            }
        }

internal fun JsonObject.requireSecret(key: String): String =
    requiredString(key, 1, 8192, RendererErrorCode.INVALID_PROFILE)

/**
 * An empty string is accepted, but the key must still be present.
 */
internal fun JsonObject.requireOptionalSecret(key: String): String =
    requiredString(key, 0, 8192, RendererErrorCode.INVALID_PROFILE)
