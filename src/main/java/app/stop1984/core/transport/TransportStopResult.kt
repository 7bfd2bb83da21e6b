/*
 * Outcome of Transport.stop: either stopped, or failed with a text reason.
 */
package app.stop1984.core.transport

sealed interface TransportStopResult {
    data object Stopped : TransportStopResult
    data class Failed(val reason: String) : TransportStopResult
}
