/*
 * Pairs a refused synced profile with a reason text and a rejection code.
 */
package app.stop1984.core.account

data class RejectedSyncedProfile(
    val source: SyncedProfile,
    val reason: String,
    val code: ManagedProfileImportRejectionCode,
)
