/*
 * Pairs a SyncedProfile with a Profile; of its two warning lists, only syncWarnings is publicly
 * readable.
 */
package app.stop1984.core.account

import app.stop1984.core.profile.Profile

data class ImportedSyncedProfile(
    val source: SyncedProfile,
    val profile: Profile,
    private val warnings: List<String>,
    val syncWarnings: List<ManagedProfileSyncWarning>,
)
