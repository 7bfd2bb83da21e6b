/*
 * Records why a defaults target failed validation; line falls back to 0.
 */
package app.stop1984.shared.ui

internal data class DefaultsValidationError(
    val target: String,
    val line: Int = 0,
    val reason: String,
)
