/*
 * Where a synced profile's credentials come from: plaintext in its URI, or a managed envelope
 * delivered outside it. wireValue is the string stored and received for each.
 */
package app.stop1984.core.account

enum class ProfileCredentialSource(val wireValue: String) {
    LEGACY_PLAINTEXT("legacy_plaintext"),
    MANAGED_ENVELOPE("managed_envelope"),
}
