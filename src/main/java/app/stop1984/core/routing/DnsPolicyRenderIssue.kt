/*
 * Lists the reasons a DNS policy can fail to render.
 */
package app.stop1984.core.routing

enum class DnsPolicyRenderIssue {
    INVALID_ROUTING_POLICY,
    SYSTEM_DNS_UNAVAILABLE,
    PROFILE_DNS_INVALID,
    DNS_PROTOCOL_UNSUPPORTED,
}
