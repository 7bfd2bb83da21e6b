/*
 * Pairs a profile after secret handling with an optional sync warning.
 */
package app.stop1984.core.account

import app.stop1984.core.profile.Profile

internal data class ManagedSecretPreservation(
    val profile: Profile,
    val warning: ManagedProfileSyncWarning? = null,
)
