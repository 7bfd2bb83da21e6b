/*
 * Rebuilds the controller's in-memory session, managed-profile, temporary-access, handover and
 * selection state from one repository snapshot. loadStoredState imports and filters the stored
 * managed profiles, normalizes or drops stored temporary access, and keeps a handover only when
 * both of its sides are present. It then picks a selection. Any stored entry it normalizes or
 * rejects is written back to the repository, so the stored data matches what was loaded. Only
 * accountUserId is marked volatile; the other fields are plain mutable state.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.ManagedProfilesImporter
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.profile.Profile
import app.stop1984.core.routing.ProfileRoutingOverride

class FreedomController(
    repository: FreedomRepository
) {
    internal val repository: FreedomRepository = repository

    @Volatile
    private var accountUserId: Long? = null
    private var accountToken: String? = null
    private var temporaryAccess: FreedomTemporaryAccess? = null
    private var temporaryProfile: Profile? = null
    private var managedProfileSources: List<SyncedProfile> = emptyList()
    private var managedProfilesByUri: Map<String, Profile> = emptyMap()
    private var managedProfileLabelsByUri: Map<String, String> = emptyMap()
    private var profileRoutingOverrides: Map<String, ProfileRoutingOverride> = emptyMap()
    internal var managedHandover: FreedomManagedHandover? = null
    private var selectedProfile: Profile? = null

    /**
     * Reads the repository snapshot and restores the account, managed profiles,
     * temporary access, the managed handover and the current selection.
     */
    suspend fun loadStoredState() {
        val snapshot = repository.load()
        // Values already held take precedence, so the stored session only fills user id and token
        // that are still null.
        accountUserId = accountUserId ?: snapshot.session.userId
        accountToken = accountToken ?: snapshot.session.token
        // The importer runs with allowVless = false, and only results that also pass
        // isLaunchableManagedProfile are kept, while managedProfileSources stores the full
        // unfiltered list.
        val supported = ManagedProfilesImporter.import(
            profiles = snapshot.managedProfiles,
            allowVless = false
        ).imported.filter { isLaunchableManagedProfile(it.profile) }
        managedProfileSources = snapshot.managedProfiles
        managedProfilesByUri = supported.associate { it.source.uri to it.profile }
        // The display label is managedLabel when it is non-null, otherwise the trimmed plain
        // label.
        managedProfileLabelsByUri = supported.associate { it.source.uri to (it.source.managedLabel ?: it.source.label.trim()) }
        profileRoutingOverrides = snapshot.profileRoutingOverrides
        // If the stored URI is null or not among the supported profiles, the first supported
        // profile is used instead; with none supported this is null.
        val storedSelected = supported.firstOrNull { it.source.uri == snapshot.selectedProfileUri }
            ?: supported.firstOrNull()
        val normalizedTemporary = snapshot.temporaryAccess?.let { normalizeTrafficMonth(it) }
        // The repository is written only when normalization changed the value, so unchanged data
        // causes no save.
        if (normalizedTemporary != snapshot.temporaryAccess) {
            repository.saveTemporaryAccess(normalizedTemporary)
        }
        val storedTemporary = normalizedTemporary
            ?.let(::parseTemporaryProfile)
        if (storedTemporary != null) {
            temporaryAccess = normalizedTemporary
            temporaryProfile = storedTemporary
            updateTemporaryState(provisioning = false)
        } else if (snapshot.temporaryAccess != null) {
            repository.saveTemporaryAccess(null)
        }
        // A handover survives only if its target URI is a supported managed profile and a
        // temporary profile was restored; a dropped handover is cleared in storage just below.
        managedHandover = snapshot.managedHandover?.takeIf { handover ->
            managedProfilesByUri.containsKey(handover.targetProfileUri) && temporaryProfile != null
        }
        if (snapshot.managedHandover != null && managedHandover == null) {
            repository.saveManagedHandover(null)
        }
        // A selection is chosen only if none is held yet. Managed stages select the handover
        // target, while the temporary, rollback and failed stages select the temporary profile.
        // Without a handover, the stored selection is preferred over the temporary profile, and a
        // missing candidate leaves nothing selected.
        if (selectedProfile == null) {
            when (managedHandover?.stage) {
                ManagedHandoverStage.MANAGED_CANDIDATE,
                ManagedHandoverStage.MANAGED_VALIDATED -> managedHandover?.targetProfileUri?.let { target ->
                    managedProfilesByUri[target]?.let { profile -> setSelectedProfile(profile, sourceUri = target, isTemporary = false) }
                }
                ManagedHandoverStage.TEMPORARY_CANDIDATE,
                ManagedHandoverStage.TEMPORARY_VALIDATED,
                ManagedHandoverStage.ROLLING_BACK,
                ManagedHandoverStage.FAILED -> storedTemporary?.let { setSelectedProfile(it, sourceUri = null, isTemporary = true) }
                null -> {
                    if (storedSelected != null) {
                        setSelectedProfile(storedSelected.profile, sourceUri = storedSelected.source.uri, isTemporary = false)
                    } else {
                        storedTemporary?.let { setSelectedProfile(it, sourceUri = null, isTemporary = true) }
                    }
                }
            }
        }
        updateManagedHandoverState()
        // Configurations are replaced only when the snapshot held managed profiles; if all of them
        // were filtered out the list becomes empty, and locations are cleared either way.
        if (snapshot.managedProfiles.isNotEmpty()) {
            update { state ->
                state.copy(
                    configurations = supported.map { imported ->
                        ConfigurationOption(
                            id = managedConfigId(imported.source.uri),
                            profile = imported.profile,
                            source = ConfigurationSource.MANAGED,
                            managedState = ManagedProfileState.AVAILABLE,
                            sourceUri = imported.source.uri,
                            displayName = imported.source.managedLabel ?: imported.source.label.trim()
                        )
                    },
                    locations = emptyList()
                )
            }
        }
    }

}
