/*
 * Pairs a rendered TrustTunnel TOML text with its native config object.
 */
package app.stop1984.core.transport.trusttunnel

data class RenderedTrustTunnelConfig(
    val toml: String,
    val config: TrustTunnelNativeConfig
)
