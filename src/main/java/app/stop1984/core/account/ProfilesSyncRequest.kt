/*
 * Carries the device identity, optional user and session credentials, and whether profiles should
 * come back without credentials.
 */
package app.stop1984.core.account

data class ProfilesSyncRequest(
    val deviceId: String,
    val userId: Long?,
    val token: String?,
    val deviceSessionVersion: Int? = null,
    val deviceSessionToken: String? = null,
    val credentialFreeProfiles: Boolean = false,
)
