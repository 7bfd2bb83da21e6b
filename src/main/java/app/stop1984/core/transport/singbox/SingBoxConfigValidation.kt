/*
 * Result of a config check, where skipped marks a pass where no check actually ran.
 */
package app.stop1984.core.transport.singbox

data class SingBoxConfigValidation(
    val ok: Boolean,
    val message: String = "",
    val skipped: Boolean = false,
)
