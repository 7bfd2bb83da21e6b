/*
 * Ties one rejected routing input to its field, line and reason.
 */
package app.stop1984.shared.logic

data class ProfileRoutingInputError(
    val field: ProfileRoutingInputField,
    val line: Int,
    val reason: String,
)
