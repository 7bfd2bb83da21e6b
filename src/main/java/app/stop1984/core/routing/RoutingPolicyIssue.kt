/*
 * Problems the resolver reports when an effective routing policy is inconsistent.
 */
package app.stop1984.core.routing

enum class RoutingPolicyIssue {
    EMPTY_SPLIT_SELECTION,
    INVALID_PROFILE_APPLICATION,
    TOO_MANY_APPLICATIONS,
    PROFILE_DNS_MUST_USE_VPN,
    SYSTEM_DNS_MUST_BE_DIRECT,
    CUSTOM_DNS_REQUIRES_UPSTREAM,
}
