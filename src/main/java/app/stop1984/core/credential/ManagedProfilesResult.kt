/*
 * Closed set of managed-profiles outcomes: a bundle still marked unverified, no connection, a
 * coded and possibly retryable refusal, or an unusable response.
 */
package app.stop1984.core.credential

sealed interface ManagedProfilesResult {
    data class Success(val bundle: UnverifiedManagedProfilesBundle) : ManagedProfilesResult
    data object Unreachable : ManagedProfilesResult
    data class Rejected(
        val code: String,
        val retryable: Boolean,
        val recovery: String,
    ) : ManagedProfilesResult
    data object InvalidResponse : ManagedProfilesResult
}
