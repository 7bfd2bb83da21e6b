/*
 * Holds one capability set: a version, the account role, three instants that bound its verified
 * and cached windows, and seven permission flags.
 */
package app.stop1984.core.access

import kotlin.time.Instant

data class ClientCapabilities(
    val version: Int,
    val role: AccountRole,
    val issuedAt: Instant,
    val verifiedUntil: Instant,
    val cacheUntil: Instant,
    val room101: Boolean,
    val createLocalProfiles: Boolean,
    val editLocalProfiles: Boolean,
    val editManagedRouting: Boolean,
    val viewManagedSecrets: Boolean,
    val editManagedConnection: Boolean,
    val manageExternalSubscriptions: Boolean,
)
