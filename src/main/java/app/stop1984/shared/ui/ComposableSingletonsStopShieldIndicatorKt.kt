/*
 * Provides text-only button labels for the stop shield indicator, each a RowScope lambda stored
 * once in a top-level val so it drops straight into a button's content slot and is reused on every
 * call.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val stopShieldCloseText: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

internal val stopShieldOpenTelegramText: @Composable RowScope.() -> Unit = {
    Text("Открыть Telegram")
}

internal val stopShieldRefreshProfileText: @Composable RowScope.() -> Unit = {
    Text("Обновить профиль")
}

internal val stopShieldSendLogsText: @Composable RowScope.() -> Unit = {
    Text("Отправить логи")
}

internal val stopShieldRestoreProfilesText: @Composable RowScope.() -> Unit = {
    Text("Вернуть обычные профили")
}
