/*
 * Describes one account tier: its code, display text, price, badge and advanced flag.
 */
package app.stop1984.core.account

data class AccountTier(
    val code: String,
    val name: String,
    val description: String,
    val priceStars: Int,
    val advanced: Boolean,
    val badge: String,
)
