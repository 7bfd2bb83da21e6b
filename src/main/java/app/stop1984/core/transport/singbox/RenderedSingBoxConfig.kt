/*
 * Wraps rendered sing-box configuration JSON text as one typed value.
 */
package app.stop1984.core.transport.singbox

data class RenderedSingBoxConfig(
    val json: String,
)
