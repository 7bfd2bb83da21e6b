/*
 * Holds one profile's URI, label, issue time and credential source; managedLabel has no default,
 * so every caller must pass it, even as null.
 */
package app.stop1984.core.account

data class SyncedProfile(
    val label: String,
    val uri: String,
    val issuedAt: String,
    val routing: ProfileRouting? = null,
    val credentialSource: ProfileCredentialSource,
    val managedLabel: String?,
    val managedProfileId: String? = null,
)
