/*
 * The application theme: Material 3 light colours with the connection colours used for the
 * connected and disconnected (or failed) states.
 */
package app.stop1984.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val connectedGreen = Color(0xFF2E7D32)
val disconnectedRed = Color(0xFFC62828)

@Composable
fun Stop1984FreedomTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(error = disconnectedRed),
        content = content,
    )
}
