/*
 * Separates an absent capability payload, a parsed one and one that failed to parse.
 */
package app.stop1984.core.access

sealed interface ClientCapabilitiesPayload {
    data object Missing : ClientCapabilitiesPayload
    data class Known(val capabilities: ClientCapabilities) : ClientCapabilitiesPayload
    data object Invalid : ClientCapabilitiesPayload
}
