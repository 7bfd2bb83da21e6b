/*
 * Pairs a tray action's label with whether it is enabled.
 */
package app.stop1984.desktop

data class TrayConnectionAction(
    val label: String,
    val enabled: Boolean,
)
