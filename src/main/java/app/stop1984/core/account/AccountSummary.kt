/*
 * Holds the account snapshot that is shown to the user: subscription, devices, tiers, offers,
 * locations and per-platform device counts and limits.
 */
package app.stop1984.core.account

import app.stop1984.core.access.ClientCapabilitiesPayload

/**
 * Counts, limits and flags default to zero or false, so zero can mean either unset or a real zero;
 * selectedLocation and clientCapabilities have no default.
 */
data class AccountSummary(
    val telegramUserId: Long,
    val displayName: String,
    val handle: String,
    val subscription: SubscriptionSummary,
    val devices: List<AccountDevice>,
    val profilesCount: Int,
    val renewUrl: String,
    val initials: String,
    val tiers: List<AccountTier> = emptyList(),
    val offers: List<AccountOffer> = emptyList(),
    val androidCount: Int = 0,
    val androidLimit: Int = 0,
    val tvCount: Int = 0,
    val tvLimit: Int = 0,
    val windowsCount: Int = 0,
    val windowsLimit: Int = 0,
    val deviceLimit: Int = 0,
    val isAdmin: Boolean = false,
    val deviceSessionEnrolled: Boolean = false,
    val freedomScreenEnabled: Boolean = false,
    val selectedLocation: String,
    val locations: List<AccountLocation> = emptyList(),
    val clientCapabilities: ClientCapabilitiesPayload,
)
