/*
 * Holds the profiles from credential-free reconciliation plus any sync warnings, which default to
 * none.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.ManagedProfileSyncWarning
import app.stop1984.core.account.SyncedProfile

internal data class CredentialFreeProfileReconciliation(
    val profiles: List<SyncedProfile>,
    val warnings: List<ManagedProfileSyncWarning> = emptyList(),
)
