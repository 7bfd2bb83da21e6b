/*
 * Models the outcomes of a target-only profiles request: a parsed response, no connection, a coded
 * rejection, or an unusable reply.
 */
package app.stop1984.core.credential

sealed interface TargetOnlyProfilesResult {
    data class Success(
        val response: TargetOnlyProfilesResponse,
    ) : TargetOnlyProfilesResult

    data object Unreachable : TargetOnlyProfilesResult {
        override fun toString(): String = "Unreachable"
    }

    /**
     * A rejection carries its code, a flag for whether retrying may help, and a recovery string.
     */
    data class Rejected(
        val code: String,
        val retryable: Boolean,
        val recovery: String,
    ) : TargetOnlyProfilesResult

    data object InvalidResponse : TargetOnlyProfilesResult {
        override fun toString(): String = "InvalidResponse"
    }
}
