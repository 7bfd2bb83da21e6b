/*
 * Immutable aggregate returned by FreedomRepository.load, with defaults describing an empty store:
 * a default session and onboarding, no profiles, no selection, no overrides, and no temporary
 * access or handover.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.routing.ProfileRoutingOverride

data class FreedomRepositorySnapshot(
    val session: FreedomAccountSession = FreedomAccountSession(),
    val managedProfiles: List<SyncedProfile> = emptyList(),
    val selectedProfileUri: String? = null,
    val profileRoutingOverrides: Map<String, ProfileRoutingOverride> = emptyMap(),
    val temporaryAccess: FreedomTemporaryAccess? = null,
    val managedHandover: FreedomManagedHandover? = null,
    val onboarding: FreedomOnboardingSnapshot = FreedomOnboardingSnapshot()
)
