/*
 * An invalid-argument exception whose message is the name of its error code, for example
 * "INVALID_POLICY".
 */
package app.stop1984.core.renderer

internal class RendererViolation(
    val code: RendererErrorCode,
) : IllegalArgumentException(code.name)
