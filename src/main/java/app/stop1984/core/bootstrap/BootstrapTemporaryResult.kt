/*
 * Lists the outcomes of exchanging a device for a temporary profile; only Success yields a profile
 * URI.
 */
package app.stop1984.core.bootstrap

sealed interface BootstrapTemporaryResult {
    data class Success(val profileUri: String) : BootstrapTemporaryResult

    /**
     * NotRegistered and QuotaExceeded have no counterpart in the registration result, so a when
     * over this type needs separate branches for them.
     */
    data object NotRegistered : BootstrapTemporaryResult

    data object InvalidSession : BootstrapTemporaryResult

    data object QuotaExceeded : BootstrapTemporaryResult

    data object RateLimited : BootstrapTemporaryResult

    data object Unreachable : BootstrapTemporaryResult

    data class Failed(val message: String) : BootstrapTemporaryResult
}
