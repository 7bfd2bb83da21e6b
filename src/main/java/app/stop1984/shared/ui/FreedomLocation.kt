/*
 * Holds one location entry: a code, a display label and whether it is the default.
 */
package app.stop1984.shared.ui

data class FreedomLocation(
    val code: String,
    val label: String,
    val isDefault: Boolean,
)
