/*
 * Persists and restores the client's whole admission state.
 */
package app.stop1984.core.credential

interface RolloutAdmissionTransactionStore {
    fun load(): RolloutAdmissionClientState

    fun save(state: RolloutAdmissionClientState)
}
