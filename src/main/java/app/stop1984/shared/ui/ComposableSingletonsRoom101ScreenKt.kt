/*
 * Holds the two toolbar icons for the room101 screen: Settings is labelled for accessibility, and
 * Tune has no label, so it is decorative.
 */
package app.stop1984.shared.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val room101SettingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings,
    "Настройки")
}

internal val room101TuneIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Tune,
    null
    )
}
