/*
 * Thin wrapper that exposes DesktopDiagnostics service-event collection as a single suspend run
 * step.
 */
package app.stop1984.desktop

internal class DesktopDiagnosticsCollector(
    private val diagnostics: DesktopDiagnostics,
) {
    public suspend fun run() {
        diagnostics.collectServiceEvents()
    }
}
