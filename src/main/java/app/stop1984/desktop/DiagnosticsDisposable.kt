/*
 * Compose effect cleanup that clears the line callback of DesktopDiagnosticLog.
 */
package app.stop1984.desktop

import androidx.compose.runtime.DisposableEffectResult

private class DiagnosticsDisposable(private val diagnostics: DesktopDiagnostics?) : DisposableEffectResult {
    override fun dispose() {
        // Skipped when diagnostics is null.
        if (diagnostics != null) DesktopDiagnosticLog.onLine = null
    }
}
