/*
 * Reasons why rendering a traffic policy fails, carried by TrafficPolicyRenderException.
 */
package app.stop1984.core.routing

enum class TrafficPolicyRenderIssue {
    DEFAULT_GATEWAY_UNAVAILABLE,
    INVALID_ON_LINK_PREFIX,
    LOCAL_NETWORK_UNAVAILABLE,
    TRUST_TUNNEL_CUSTOM_DIRECT_DOMAIN_DNS_UNSUPPORTED,
}
