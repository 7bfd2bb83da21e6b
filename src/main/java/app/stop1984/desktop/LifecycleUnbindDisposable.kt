/*
 * Compose effect cleanup that unbinds the desktop lifecycle bridge when the effect is disposed.
 */
package app.stop1984.desktop

import androidx.compose.runtime.DisposableEffectResult

private class LifecycleUnbindDisposable(private val lifecycleBridge: DesktopLifecycleBridge) : DisposableEffectResult {
    override fun dispose() {
        lifecycleBridge.unbind()
    }
}
