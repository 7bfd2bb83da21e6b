/*
 * Pairs the two JSON texts rendered from one StunTLS profile.
 */
package app.stop1984.core.transport.stuntls

data class RenderedStunTlsConfig(
    val json: String,
    val singBoxJson: String
)
