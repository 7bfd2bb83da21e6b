/*
 * Outcome of a profile sync: success with profiles, subscription, minimum app version, routing
 * version and credential source, or unbound, unreachable, or failed with a message.
 */
package app.stop1984.core.account

sealed interface ProfilesSyncResult {
    data class Success(
        val profiles: List<SyncedProfile>,
        val subscription: SubscriptionSummary,
        val minAppVersion: String?,
        val routingVersion: Int = 0,
        val credentialSource: ProfileCredentialSource,
    ) : ProfilesSyncResult

    data object Unbound : ProfilesSyncResult
    data object Unreachable : ProfilesSyncResult
    data class Failed(val message: String) : ProfilesSyncResult
}
