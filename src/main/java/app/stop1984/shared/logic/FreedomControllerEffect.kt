/*
 * Closed set of one-off controller effects: open a URL, show a message, open Room101, or do
 * nothing.
 */
package app.stop1984.shared.logic

sealed interface FreedomControllerEffect {
    data class OpenExternalUrl(val url: String) : FreedomControllerEffect
    data class Message(val message: String) : FreedomControllerEffect
    data object OpenRoom101 : FreedomControllerEffect
    data object None : FreedomControllerEffect
}
