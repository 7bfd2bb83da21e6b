/*
 * Wraps DesktopDiagnostics.pump so callers get its DesktopUploadResult from one suspend run call.
 */
package app.stop1984.desktop

internal class DesktopDiagnosticsPump(
    private val diagnostics: DesktopDiagnostics,
) {
    public suspend fun run(): DesktopUploadResult =
        diagnostics.pump()
}
