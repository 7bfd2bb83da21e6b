/*
 * Account entitlement fields the policy uses to derive a role when no capability payload arrives.
 */
package app.stop1984.core.access

import kotlin.time.Instant

data class LegacyAccountEntitlement(
    val isAdmin: Boolean,
    val subscriptionStatus: String,
    val planCode: String,
    val observedAt: Instant,
    val expiresAt: Instant?,
    val autoRenew: Boolean
)
