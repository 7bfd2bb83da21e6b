/*
 * Holds the pending admission transaction and the earliest time a new request may start.
 */
package app.stop1984.core.credential

import kotlin.time.Instant

data class RolloutAdmissionClientState(
    val pending: RolloutAdmissionTransaction? = null,
    val nextNewRequestAt: Instant? = null,
) {
    init {
        require(pending == null || nextNewRequestAt == null || nextNewRequestAt >= pending.createdAt)
    }
}
