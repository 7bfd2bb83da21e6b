/*
 * Subscription state for an account; only status and message are required, and every other field
 * defaults to an empty string or false.
 */
package app.stop1984.core.account

data class SubscriptionSummary(
    val status: String,
    val planCode: String = "",
    val planName: String = "",
    val isVip: Boolean = false,
    val startsAt: String = "",
    val expiresAt: String = "",
    val autoRenew: Boolean = false,
    val advanced: Boolean = false,
    val message: String,
)
