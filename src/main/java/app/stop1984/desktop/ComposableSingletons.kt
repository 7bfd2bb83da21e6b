/*
 * Holds fixed composable lambdas that each draw one Russian text label. They are grouped into two
 * objects: one for a dialog about returning the usual profiles and cancelling a prepared
 * transition, and one for a dialog about rebinding the device and linking a Telegram account. The
 * RowScope lambdas fit button content slots, and the plain lambdas fit titles and body text. Each
 * lambda is created once and shared, so callers pass the same instance on every recomposition.
 */
package app.stop1984.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$DesktopFreedomHostKt` {
    internal val `lambda$1026535362`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    /**
     * This body text warns that the prepared transition will be cancelled, that the device key is
     * kept, and that the VPN must be off.
     */
    internal val `lambda$1404994760`: @Composable () -> Unit = {
        Text("Подготовленный переход будет отменён. Ключ устройства сохранится. VPN должен быть отключён.")
    }
    internal val `lambda$2142503488`: @Composable RowScope.() -> Unit = {
        Text("Вернуть профили")
    }
    internal val `lambda$1962978823`: @Composable () -> Unit = {
        Text("Вернуть обычные профили?")
    }
}

internal object `ComposableSingletons$DesktopInstallationResetDialogKt` {
    internal val `lambda$830934`: @Composable RowScope.() -> Unit = {
        Text("Отменить до сброса")
    }
    internal val `lambda$_1714767657`: @Composable RowScope.() -> Unit = {
        Text("Проверить состояние")
    }
    internal val `lambda$1809504783`: @Composable () -> Unit = {
        Text("Перепривязка устройства")
    }
    internal val `lambda$30298299`: @Composable () -> Unit = {
        Text("Telegram user ID нового аккаунта")
    }
    internal val `lambda$_1260238297`: @Composable RowScope.() -> Unit = {
        Text("Подтвердить в Telegram")
    }
    internal val `lambda$1716429525`: @Composable RowScope.() -> Unit = {
        Text("Привязка аккаунта в Telegram")
    }
    internal val `lambda$_1432711837`: @Composable RowScope.() -> Unit = {
        Text("Запросить перепривязку")
    }
    internal val `lambda$_226794358`: @Composable RowScope.() -> Unit = {
        Text("Закрыть окно")
    }
}
