/*
 * Input field of the profile routing settings that a validation error points at.
 */
package app.stop1984.shared.logic

enum class ProfileRoutingInputField {
    DNS_UPSTREAMS,
    ONLY_DOMAINS,
    EXCEPT_DOMAINS,
    SPLIT_RULES,
}
