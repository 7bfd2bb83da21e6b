/*
 * Provides fixed icons, labels and button rows for the freedom screen, each stored once in a
 * top-level val and shared by every place that shows it. Icon-only values carry their own content
 * description because they have no visible text, while the RowScope values give Row content:
 * either bare text for text buttons, or an 18.dp icon, a gap and a label for full buttons. Several
 * icons reuse the same Refresh glyph and differ only in the description read aloud, which is the
 * only way screen-reader users can tell them apart.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Has a RowScope receiver only so it can be passed straight into a button's content slot; it uses
 * nothing from the scope.
 */
internal val freedomRebindDeviceText: @Composable RowScope.() -> Unit = {
    Text("Перепривязать устройство")
}

internal val freedomInstallUpdateIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download,
    "Установить обновление")
}

internal val freedomCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close,
    "Закрыть")
}

internal val freedomCabinetIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AccountCircle,
    "Кабинет")
}

internal val freedomRefreshDataIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh,
    "Обновить данные")
}

internal val freedomSettingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings,
    "Настройки")
}

internal val freedomRefreshTempAccessIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh,
    "Обновить временный доступ")
}

/**
 * The gap here is 7.dp, one less than the other icon-and-label rows in this file, so these buttons
 * do not line up exactly.
 */
internal val freedomTelegramButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send,
        null,
        Modifier.size(18.dp),
    )
    Spacer(Modifier.width(7.dp))
    Text("Telegram")
}

/**
 * Public, Apps and Shield icons below pass null descriptions, so they are decorative and must be
 * paired with visible text to convey meaning.
 */
internal val freedomPublicIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Public,
    null
    )
}

internal val freedomAppsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Apps,
    null
    )
}

internal val freedomShieldIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Shield,
    null
    )
}

internal val freedomRefreshCabinetIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh,
    "Обновить кабинет")
}

/**
 * Sync is used here rather than Refresh, so this button looks different from the refresh icons
 * above.
 */
internal val freedomRefreshProfilesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Sync,
        null,
        Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Обновить профили")
}

internal val freedomAddDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Link,
        null,
        Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Добавить устройство")
}

/**
 * The logout and close labels are bare text with no icon, which suits a text-only or dialog
 * button.
 */
internal val freedomLogoutText: @Composable RowScope.() -> Unit = {
    Text("Выйти")
}

internal val freedomCloseText: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}
