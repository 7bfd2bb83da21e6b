/*
 * AWT window listener that increments a shared Compose counter each time the window gains focus,
 * so readers of that state are notified.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class DesktopFocusListener(
    private val focusSignal: MutableState<Int>,
) : WindowAdapter() {
    override fun windowGainedFocus(event: WindowEvent) {
        focusSignal.value += 1
    }
}
