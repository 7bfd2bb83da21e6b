/*
 * Holds the settings handed to the native TrustTunnel client: server, credentials, DNS upstreams,
 * TLS, TUN and routing options. Only the first five fields lack defaults. One derived property
 * turns the free-form protocol setting into a value the native side accepts.
 */
package app.stop1984.core.transport.trusttunnel

data class TrustTunnelNativeConfig(
    val hostname: String,
    val addresses: List<String>,
    val username: String,
    val password: String,
    val dnsUpstreams: List<String>,
    val directDnsUpstreams: List<String> = emptyList(),
    val changeSystemDns: Boolean = true,
    val upstreamProtocol: String = "auto",
    val antiDpi: Boolean = false,
    val customSni: String = "",
    val clientRandom: String = "",
    val certificate: String = "",
    val skipVerification: Boolean = false,
    val hasIpv6: Boolean = false,
    val captureIpv6: Boolean = false,
    val mtu: Int = TrustTunnelConfigRenderer.DEFAULT_MTU,
    val boundInterface: String = "",
    val debugLogging: Boolean = false,
    val vpnMode: String = "general",
    val domainExclusions: List<String> = emptyList(),
    val applicationRoutingMode: String? = null,
    val applicationPaths: List<String> = emptyList(),
    val excludedRoutes: List<String> = emptyList(),
    val vpnRouteInclusions: List<String> = emptyList(),
) {
    /**
     * Trims and lowercases first, so the result is always "http2" or "http3". For example, " HTTP2
     * " gives "http2", while "auto", "quic" or "" give "http3".
     */
    val nativeUpstreamProtocol: String
        get() = when (upstreamProtocol.trim().lowercase()) {
            "http2" -> "http2"
            "http3", "auto" -> "http3"
            else -> "http3"
        }
}
