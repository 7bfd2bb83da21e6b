/*
 * Returns a request id string per call; uniqueness rests on the implementation.
 */
package app.stop1984.core.credential

interface ManagedTransitionIdGenerator {
    fun nextRequestId(): String
}
