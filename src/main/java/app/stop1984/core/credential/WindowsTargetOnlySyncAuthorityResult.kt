/*
 * Models a sync authority reply as a snapshot, a rejection with a code, an unavailable authority
 * or an invalid response.
 */
package app.stop1984.core.credential

sealed interface WindowsTargetOnlySyncAuthorityResult {
    data class Success(
        val snapshot: WindowsTargetOnlySyncSnapshot,
    ) : WindowsTargetOnlySyncAuthorityResult

    /**
     * The retryable flag lets a rejection say whether another attempt is worthwhile.
     */
    data class Rejected(val code: String, val retryable: Boolean) : WindowsTargetOnlySyncAuthorityResult

    data object Unavailable : WindowsTargetOnlySyncAuthorityResult

    data object InvalidResponse : WindowsTargetOnlySyncAuthorityResult
}
