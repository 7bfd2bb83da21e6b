/*
 * Compose effect cleanup for effects with nothing to release; dispose does nothing.
 */
package app.stop1984.desktop

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
