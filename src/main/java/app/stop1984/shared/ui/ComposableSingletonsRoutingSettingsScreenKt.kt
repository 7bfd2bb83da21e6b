/*
 * Provides fixed content for the routing settings screen, stored once in top-level vals and shared
 * by every caller. The back icon is auto-mirrored, so it flips under right-to-left layouts.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val routingDnsServersText: @Composable () -> Unit = {
    Text("DNS-серверы")
}

internal val routingResetText: @Composable RowScope.() -> Unit = {
    Text("Сбросить")
}

/**
 * Modifier.size sets both width and height, so inside the Row this spacer adds 7.dp of horizontal
 * space between the icon and the text.
 */
internal val routingSaveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Save,
        null,
        Modifier.size(18.dp),
    )
    Spacer(Modifier.size(7.dp))
    Text("Сохранить")
}

internal val routingBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack,
    "Назад")
}
