/*
 * Supplies the button contents for the onboarding screen, each built once as a top-level RowScope
 * lambda and reused wherever that button appears. Every row with an icon places it at Icon's
 * default size with no size modifier, adds a fixed gap, and ends with the label, so the label
 * alone carries meaning and the icons pass null descriptions. The rows that hold only text suit
 * text buttons.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * With no size modifier the icon keeps Icon's default size, larger than the 18.dp icons used on
 * the other screens.
 */
internal val onboardingTemporaryConnectionButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Shield,
        null,
    )
    Spacer(Modifier.width(8.dp))
    Text("Временное подключение")
}

internal val onboardingShowQrButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCode2,
        null,
    )
    Spacer(Modifier.width(8.dp))
    Text("Показать QR-код")
}

/**
 * Draws exactly the same row as onboardingOpenTelegramButtonContent; the two are separate values,
 * so changing one leaves the other unchanged.
 */
internal val onboardingOpenTelegramTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send,
        null,
    )
    Spacer(Modifier.width(8.dp))
    Text("Открыть Telegram")
}

internal val onboardingBindViaTelegramButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send,
        null,
    )
    Spacer(Modifier.width(8.dp))
    Text("Привязать через Telegram")
}

internal val onboardingQrOrShortCodeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCode2,
        null,
    )
    Spacer(Modifier.width(8.dp))
    Text("QR или короткий код")
}

internal val onboardingOpenTelegramButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send,
        null,
    )
    Spacer(Modifier.width(8.dp))
    Text("Открыть Telegram")
}

/**
 * The code and link buttons use a 6.dp gap instead of 8.dp, giving a tighter row.
 */
internal val onboardingCodeTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ContentCopy,
        null,
    )
    Spacer(Modifier.width(6.dp))
    Text("Код")
}

internal val onboardingLinkTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Link,
        null,
    )
    Spacer(Modifier.width(6.dp))
    Text("Ссылка")
}

/**
 * Text-only content, so the button shows just this label with no leading icon.
 */
internal val onboardingCancelBindingText: @Composable RowScope.() -> Unit = {
    Text("Отменить привязку")
}

internal val onboardingOpenCabinetInTelegramButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send,
        null,
    )
    Spacer(Modifier.width(8.dp))
    Text("Открыть кабинет в Telegram")
}

internal val onboardingContinueTemporaryAccessText: @Composable RowScope.() -> Unit = {
    Text("Продолжить с временным доступом")
}
