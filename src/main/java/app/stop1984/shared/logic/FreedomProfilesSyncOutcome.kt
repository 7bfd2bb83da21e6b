/*
 * Four possible results of a profile sync; only the retry and rejected cases carry a string code.
 */
package app.stop1984.shared.logic

sealed interface FreedomProfilesSyncOutcome {
    data object Applied : FreedomProfilesSyncOutcome

    data object Unbound : FreedomProfilesSyncOutcome

    data class Retry(val code: String) : FreedomProfilesSyncOutcome

    data class Rejected(val code: String) : FreedomProfilesSyncOutcome
}
