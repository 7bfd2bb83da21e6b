/*
 * Compose effect cleanup that removes a window focus listener when the effect is disposed.
 */
package app.stop1984.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Window
import java.awt.event.WindowFocusListener

/**
 * Pass the same listener instance that was added.
 */
private class WindowFocusDisposable(
    private val window: Window,
    private val listener: WindowFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        window.removeWindowFocusListener(listener)
    }
}
