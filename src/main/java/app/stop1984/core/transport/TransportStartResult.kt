/*
 * Outcome of Transport.start: either a handle on success or a text failure reason.
 */
package app.stop1984.core.transport

sealed interface TransportStartResult {
    data class Started(val handle: TransportHandle) : TransportStartResult
    data class Failed(val reason: String) : TransportStartResult
}
