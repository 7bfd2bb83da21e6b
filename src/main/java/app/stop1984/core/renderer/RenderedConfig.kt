/*
 * Pairs a rendered configuration text with the name of the engine it belongs to.
 */
package app.stop1984.core.renderer

internal data class RenderedConfig(
    val engine: String,
    val config: String,
)
