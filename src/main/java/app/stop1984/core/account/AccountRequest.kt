/*
 * Carries a device id, an optional user id and token, and optional device-session version and
 * token.
 */
package app.stop1984.core.account

data class AccountRequest(
    val deviceId: String,
    val userId: Long?,
    val token: String?,
    val deviceSessionVersion: Int? = null,
    val deviceSessionToken: String? = null,
)
