/*
 * Suspending persistence contract for account and profile state. load returns everything as one
 * snapshot, while each save method writes a single piece.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.routing.ProfileRoutingOverride

interface FreedomRepository {
    suspend fun load(): FreedomRepositorySnapshot
    suspend fun saveSession(session: FreedomAccountSession)
    /**
     * The profile list and the selected URI are written in one call, so they are saved as a pair.
     */
    suspend fun saveManagedProfiles(
        profiles: List<SyncedProfile>,
        selectedProfileUri: String?
    )
    suspend fun saveProfileRoutingOverride(profileLabel: String, profileOverride: ProfileRoutingOverride?)
    suspend fun saveTemporaryAccess(access: FreedomTemporaryAccess?)
    suspend fun saveManagedHandover(handover: FreedomManagedHandover?)
    suspend fun completeManagedHandover()
    suspend fun saveOnboarding(snapshot: FreedomOnboardingSnapshot)
    suspend fun clearAccountAndManagedProfiles()
}
