/*
 * Failure categories a renderer can report; a RendererViolation carries one of them as its
 * message.
 */
package app.stop1984.core.renderer

internal enum class RendererErrorCode {
    INVALID_REQUEST,
    UNSUPPORTED_TRANSPORT,
    INVALID_PROFILE,
    INVALID_POLICY,
    RENDER_FAILED,
    OUTPUT_TOO_LARGE,
}
