/*
 * Describes one device listed for an account, with both full and masked identifiers.
 */
package app.stop1984.core.account

data class AccountDevice(
    val deviceId: String,
    val deviceIdMasked: String,
    val label: String,
    val deviceType: String,
    val lastSeenAt: String,
    val isCurrent: Boolean,
)
