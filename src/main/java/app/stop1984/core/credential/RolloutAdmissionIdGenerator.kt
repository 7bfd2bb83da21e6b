/*
 * A fun interface, so callers can pass a lambda that produces request ids.
 */
package app.stop1984.core.credential

fun interface RolloutAdmissionIdGenerator {
    fun nextRequestId(): String
}
