/*
 * Renders the onboarding flow as one scrollable, width-capped column whose content depends
 * entirely on the current stage in OnboardingState. OnboardingScreen draws a header (status shield
 * plus a stage label) and then a body picked by stage; most bodies are built from two shared
 * templates, ProgressState (spinner) and RecoveryState (error mark plus one action button). The
 * composables hold no flow logic: every button reports an OnboardingAction through the single
 * onAction callback, and the caller is expected to respond by supplying a new state. The only
 * local state is whether the QR code is shown while pairing is pending.
 */
package app.stop1984.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.stop1984.shared.logic.OnboardingStage
import app.stop1984.shared.logic.OnboardingState

/**
 * Entry point: qrCode is drawn only in the pairing-pending body, and a null value there produces a
 * fallback message instead of a QR code.
 */
@Composable
fun OnboardingScreen(
    state: OnboardingState,
    qrCode: QrCodeMatrix?,
    onAction: (OnboardingAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // Fills the whole area with the theme background, so no content from behind shows through
    // regardless of how short the body is.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The scroll modifier comes before padding, so the 24dp/20dp padding scrolls together with
        // the content instead of staying fixed around the viewport.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // widthIn(max = 520.dp) applied before fillMaxWidth caps the column at 520dp on wide
            // windows; the Box's TopCenter alignment then centres it horizontally, while on narrow
            // screens it takes the full padded width.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header and body both read the same state object, so a stage change updates the
                // label and the body together in a single recomposition.
                OnboardingHeader(state)
                Spacer(modifier = Modifier.height(34.dp))
                OnboardingBody(state, qrCode, onAction)
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Shows the app title next to a small shield whose colours reflect only temporaryConnected, not
 * the stage: tinted primary when connected and neutral surface-variant otherwise.
 */
@Composable
private fun OnboardingHeader(state: OnboardingState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Uses the same colour scheme as StatusMark but at a smaller size with neutral rather than
        // error colours, so the header never appears alarming.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = if (state.temporaryConnected) {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        ) {
            Icon(
                imageVector = Icons.Filled.Shield,
                contentDescription = null,
                modifier = Modifier
                    .padding(10.dp)
                    .size(26.dp),
                tint = if (state.temporaryConnected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon, which is what allows
        // the one-line stage label to ellipsize instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Stop1984",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            // The when is used as an expression, so it must name every stage; adding a new stage
            // will not compile until it receives a label here.
            Text(
                text = when (state.stage) {
                    OnboardingStage.STARTING -> "Запуск"
                    OnboardingStage.PREPARING -> "Подготовка"
                    OnboardingStage.AUTHORIZATION_CHOICE -> "Подтверждение устройства"
                    OnboardingStage.TEMP_READY -> "Временный доступ"
                    OnboardingStage.DEVICE_SESSION_RECOVERY -> "Восстановление доступа"
                    OnboardingStage.PAIRING_PENDING -> "Привязка устройства"
                    OnboardingStage.ACCOUNT_BOUND_NO_ENTITLEMENT -> "Кабинет"
                    OnboardingStage.SYNCING_MANAGED -> "Синхронизация"
                    OnboardingStage.SWITCHING_TO_MANAGED -> "Переключение"
                    // HANDOVER_FAILED deliberately reuses the TEMP_READY label, so the header
                    // alone cannot tell these two stages apart; only the body differs.
                    OnboardingStage.HANDOVER_FAILED -> "Временный доступ"
                    OnboardingStage.READY -> "Готово"
                    OnboardingStage.PAIRING_EXPIRED -> "Код истёк"
                    OnboardingStage.PAIRING_DENIED -> "Отклонено"
                    OnboardingStage.OFFLINE -> "Нет связи"
                    OnboardingStage.FAILED -> "Ошибка"
                },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Maps each stage to exactly one body composable. Simple stages pass literal titles, using
 * state.message as the detail text, while interactive stages delegate to dedicated composables
 * that receive the whole state.
 */
@Composable
private fun OnboardingBody(
    state: OnboardingState,
    qrCode: QrCodeMatrix?,
    onAction: (OnboardingAction) -> Unit
) {
    when (state.stage) {
        // ifBlank substitutes the default detail whenever message is empty or only whitespace, so
        // the spinner never appears without an explanation.
        OnboardingStage.STARTING -> ProgressState(
            title = "Готовлю защищённое подключение",
            detail = state.message.ifBlank { "Проверяю устройство и временный доступ" }
        )
        // takeIf turns the label into null when cancelAvailable is false, and ProgressState then
        // draws no button at all; when the button is shown, it sends StartQrPairing.
        OnboardingStage.PREPARING -> ProgressState(
            title = "Готовлю защищённое подключение",
            detail = state.message.ifBlank { "Проверяю устройство и временный доступ" },
            actionLabel = "Продолжить без VPN".takeIf { state.cancelAvailable },
            onAction = { onAction(OnboardingAction.StartQrPairing) }
        )
        OnboardingStage.AUTHORIZATION_CHOICE -> AuthorizationChoiceState(state, onAction)
        OnboardingStage.TEMP_READY -> TemporaryReadyState(state, onAction)
        // RecoveryState hides its detail line when message is blank, so passing the raw message is
        // safe even when no reason is known.
        OnboardingStage.DEVICE_SESSION_RECOVERY -> RecoveryState(
            title = "Подтвердите устройство повторно",
            detail = state.message,
            actionLabel = "Создать код привязки",
            onAction = { onAction(OnboardingAction.StartQrPairing) }
        )
        OnboardingStage.PAIRING_PENDING -> PairingPendingState(state, qrCode, onAction)
        OnboardingStage.ACCOUNT_BOUND_NO_ENTITLEMENT -> BoundInactiveState(state, onAction)
        // Only SYNCING_MANAGED and the two starting stages fall back to a default detail;
        // SWITCHING_TO_MANAGED and READY ignore state.message completely and always show fixed
        // text.
        OnboardingStage.SYNCING_MANAGED -> ProgressState(
            title = "Устройство привязано",
            detail = state.message.ifBlank { "Синхронизирую доступ" }
        )
        OnboardingStage.SWITCHING_TO_MANAGED -> ProgressState(
            title = "Переключаю подключение",
            detail = "Проверяю постоянный доступ"
        )
        OnboardingStage.HANDOVER_FAILED -> RecoveryState(
            title = "Постоянный доступ пока недоступен",
            detail = state.message,
            actionLabel = "Повторить",
            onAction = { onAction(OnboardingAction.Retry) }
        )
        // READY still shows a spinner with no action, so the screen offers no way forward from
        // this stage except a change of state supplied by the caller.
        OnboardingStage.READY -> ProgressState(
            title = "Доступ готов",
            detail = "Открываю Stop1984"
        )
        OnboardingStage.PAIRING_EXPIRED -> RecoveryState(
            title = "Код истёк",
            detail = state.message,
            actionLabel = "Создать новый код",
            onAction = { onAction(OnboardingAction.StartQrPairing) }
        )
        OnboardingStage.PAIRING_DENIED -> RecoveryState(
            title = "Привязка отклонена",
            detail = state.message,
            actionLabel = "Попробовать снова",
            onAction = { onAction(OnboardingAction.StartQrPairing) }
        )
        // OFFLINE and FAILED share the same rule: with cancelAvailable true the button is labelled
        // to continue without VPN and sends StartQrPairing, otherwise it is labelled retry and
        // sends Retry. The label and the action both read the same flag, so they always match.
        OnboardingStage.OFFLINE -> RecoveryState(
            title = "Нет связи с Stop1984",
            detail = state.message,
            actionLabel = if (state.cancelAvailable) {
                "Продолжить без VPN"
            } else {
                "Повторить"
            },
            onAction = {
                if (state.cancelAvailable) {
                    onAction(OnboardingAction.StartQrPairing)
                } else {
                    onAction(OnboardingAction.Retry)
                }
            }
        )
        // Identical branching to OFFLINE; only the title differs, so a change to one of these
        // branches usually needs the same change in the other.
        OnboardingStage.FAILED -> RecoveryState(
            title = "Не удалось продолжить",
            detail = state.message,
            actionLabel = if (state.cancelAvailable) {
                "Продолжить без VPN"
            } else {
                "Повторить"
            },
            onAction = {
                if (state.cancelAvailable) {
                    onAction(OnboardingAction.StartQrPairing)
                } else {
                    onAction(OnboardingAction.Retry)
                }
            }
        )
    }
}

/**
 * Offers three routes in order of emphasis: a filled button for UseTemporaryAccess, an outlined
 * button for StartQrPairing and a text button for StartTelegramPairing. A non-blank message
 * appears above them in the error colour.
 */
@Composable
private fun AuthorizationChoiceState(
    state: OnboardingState,
    onAction: (OnboardingAction) -> Unit
) {
    Text(
        text = "Как подтвердить устройство?",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = "Если Telegram недоступен, включите временное подключение. Если VPN уже есть, откройте Telegram напрямую или подтвердите этот компьютер с другого устройства по QR-коду.",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
    // The spacer sits inside the if, so an empty message leaves no extra gap above the buttons.
    if (state.message.isNotBlank()) {
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = state.message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center
        )
    }
    Spacer(modifier = Modifier.height(28.dp))
    Button(
        onClick = { onAction(OnboardingAction.UseTemporaryAccess) },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
    ) {
        Text("Включить временное подключение")
    }
    Spacer(modifier = Modifier.height(10.dp))
    OutlinedButton(
        onClick = { onAction(OnboardingAction.StartQrPairing) },
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        Icon(imageVector = Icons.Filled.QrCode2, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Подтвердить этот компьютер по QR-коду")
    }
    Spacer(modifier = Modifier.height(8.dp))
    TextButton(
        onClick = { onAction(OnboardingAction.StartTelegramPairing) },
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        Text("Открыть Telegram")
    }
}

/**
 * Shown once temporary access is up. The mark still follows temporaryConnected, so it turns red if
 * the flag is false even while this stage is active.
 */
@Composable
private fun TemporaryReadyState(
    state: OnboardingState,
    onAction: (OnboardingAction) -> Unit
) {
    StatusMark(connected = state.temporaryConnected)
    Spacer(modifier = Modifier.height(18.dp))
    Text(
        text = "Временный доступ подключён",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(8.dp))
    // The remaining traffic is rounded up to whole megabytes by formatMegabytes, so any leftover
    // below 1 MB still reads as 1 MB rather than 0.
    Text(
        text = "Осталось ${formatMegabytes(state.trafficRemainingBytes)} МБ",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(modifier = Modifier.height(28.dp))
    Button(
        onClick = { onAction(OnboardingAction.OpenTelegram) },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
    ) {
        Text("Привязать постоянное устройство")
    }
    Spacer(modifier = Modifier.height(10.dp))
    OutlinedButton(
        onClick = { onAction(OnboardingAction.StartQrPairing) },
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        Text("Показать QR для маршрутизатора")
    }
}

/**
 * Shows the pairing short code and copy actions, with a QR code that can be toggled; the QR
 * visibility is the only state in this file that is held locally instead of coming from
 * OnboardingState.
 */
@Composable
private fun PairingPendingState(
    state: OnboardingState,
    qrCode: QrCodeMatrix?,
    onAction: (OnboardingAction) -> Unit
) {
    // When the stage is pending but pairing is null, the function returns before emitting
    // anything, so the body is simply empty and no button is available.
    val pairing = state.pairing ?: return
    // Keyed on pairingId: visibility survives recompositions and user toggles for the same
    // pairing, but resets to showQrInitially when a new pairing id arrives. A later change to
    // showQrInitially alone does not reset it.
    var qrVisible by remember(pairing.pairingId) { mutableStateOf(state.showQrInitially) }

    Text(
        text = "Подтвердите устройство",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = if (state.temporaryConnected) {
            "Временное подключение активно"
        } else {
            "Ожидаю подтверждение"
        },
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(modifier = Modifier.height(22.dp))
    Button(
        onClick = { onAction(OnboardingAction.OpenTelegram) },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
    ) {
        Text("Открыть Telegram")
    }
    Spacer(modifier = Modifier.height(10.dp))
    // Toggling only flips local state and sends no action, so the caller never learns whether the
    // QR code is visible.
    OutlinedButton(
        onClick = { qrVisible = !qrVisible },
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        Icon(imageVector = Icons.Filled.QrCode2, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(if (qrVisible) "Скрыть QR" else "Показать QR")
    }
    // Three outcomes: visible with a matrix draws the code, visible without one shows an error
    // hint that points to the short code, and hidden shows nothing.
    if (qrVisible && qrCode != null) {
        Spacer(modifier = Modifier.height(20.dp))
        QrCode(qrCode)
    } else if (qrVisible) {
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "QR недоступен. Используйте короткий код.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center
        )
    }
    Spacer(modifier = Modifier.height(20.dp))
    // The short code is always shown, independent of QR visibility, as the fallback that the
    // missing-QR hint refers to.
    Text(
        text = pairing.shortCode,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = { onAction(OnboardingAction.CopyCode) }) {
            Text("Копировать код")
        }
        TextButton(onClick = { onAction(OnboardingAction.CopyLink) }) {
            Text("Копировать ссылку")
        }
    }
    // No spacer precedes this message, so it sits directly under the copy buttons.
    if (state.message.isNotBlank()) {
        Text(
            text = state.message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center
        )
    }
    Spacer(modifier = Modifier.height(8.dp))
    // Cancel is the only way to leave this body from here; the other buttons either open Telegram,
    // copy data or toggle the QR code.
    TextButton(onClick = { onAction(OnboardingAction.Cancel) }) {
        Text("Отмена")
    }
}

/**
 * Shown when the device is bound but the subscription is inactive. The primary button sends
 * OpenTelegram and the secondary one sends Continue; the status mark follows temporaryConnected as
 * in the temporary-ready body.
 */
@Composable
private fun BoundInactiveState(
    state: OnboardingState,
    onAction: (OnboardingAction) -> Unit
) {
    StatusMark(connected = state.temporaryConnected)
    Spacer(modifier = Modifier.height(18.dp))
    Text(
        text = "Устройство привязано",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = "Подписка не активна",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(modifier = Modifier.height(26.dp))
    Button(
        onClick = { onAction(OnboardingAction.OpenTelegram) },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
    ) {
        Text("Управлять подпиской в Telegram")
    }
    Spacer(modifier = Modifier.height(10.dp))
    OutlinedButton(
        onClick = { onAction(OnboardingAction.Continue) },
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        Text("Продолжить")
    }
}

/**
 * Spinner template with an optional outlined button. A null actionLabel hides the button, which
 * makes the default no-op onAction unreachable in that case.
 */
@Composable
private fun ProgressState(
    title: String,
    detail: String,
    actionLabel: String? = null,
    onAction: () -> Unit = {}
) {
    Spacer(modifier = Modifier.height(54.dp))
    CircularProgressIndicator(
        modifier = Modifier.size(46.dp)
    )
    Spacer(modifier = Modifier.height(24.dp))
    Text(
        text = title,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = detail,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
    // The button depends only on actionLabel; a caller passing onAction without a label gets no
    // button.
    if (actionLabel != null) {
        Spacer(modifier = Modifier.height(26.dp))
        OutlinedButton(
            onClick = onAction,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
        ) {
            Text(actionLabel)
        }
    }
}

/**
 * Failure template: it always shows the red status mark and always shows one filled button with a
 * refresh icon, whatever the label says. A blank detail is omitted along with its spacer.
 */
@Composable
private fun RecoveryState(
    title: String,
    detail: String,
    actionLabel: String,
    onAction: () -> Unit
) {
    Spacer(modifier = Modifier.height(36.dp))
    // Hard-coded false, so recovery screens are always drawn in error colours even while temporary
    // access is connected.
    StatusMark(connected = false)
    Spacer(modifier = Modifier.height(18.dp))
    Text(
        text = title,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
    if (detail.isNotBlank()) {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = detail,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
    Spacer(modifier = Modifier.height(26.dp))
    Button(
        onClick = onAction,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
    ) {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(actionLabel)
    }
}

/**
 * Large shield badge: primary tint over a 14% primary background when connected, error tint over a
 * 12% error background otherwise.
 */
@Composable
private fun StatusMark(connected: Boolean) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (connected) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
        } else {
            MaterialTheme.colorScheme.error.copy(alpha = 0.12f)
        }
    ) {
        Icon(
            imageVector = Icons.Filled.Shield,
            contentDescription = null,
            modifier = Modifier
                .padding(18.dp)
                .size(38.dp),
            tint = if (connected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )
    }
}

/**
 * Draws the matrix as black squares on white, reading width, height and the boolean cell at [x, y]
 * from QrCodeMatrix.
 */
@Composable
private fun QrCode(matrix: QrCodeMatrix) {
    // Modifier order matters here: aspectRatio sizes the outer box from the matrix dimensions,
    // background fills it white, and the padding then shrinks the drawing area by 8dp on each
    // side, leaving a white border around the cells. For a 232dp box the cells fill 216dp.
    Canvas(
        modifier = Modifier
            .width(232.dp)
            .aspectRatio(matrix.width.toFloat() / matrix.height.toFloat())
            .background(Color.White)
            .padding(8.dp)
    ) {
        // Cells are fractional in size; for example, a 29-cell-wide matrix in 216dp gives about
        // 7.45dp per cell.
        val cellWidth = size.width / matrix.width
        val cellHeight = size.height / matrix.height
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) {
                    // Each square is drawn half a pixel larger than its cell, so that neighbouring
                    // dark cells overlap and fractional positions leave no light seams between
                    // them.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(x * cellWidth, y * cellHeight),
                        size = Size(
                            cellWidth + 0.5f,
                            cellHeight + 0.5f
                        )
                    )
                }
            }
        }
    }
}

/**
 * Converts bytes to whole megabytes using 1024 × 1024, rounding up, after clamping negative input
 * to zero.
 */
private fun formatMegabytes(bytes: Long): Long {
    // Adding 1048575 before integer division gives a ceiling: 0 gives 0, 1 gives (1 + 1048575) /
    // 1048576 = 1, 1048576 gives 1, and 1048577 gives 2. A negative count becomes 0 first, so the
    // result is never negative.
    return (bytes.coerceAtLeast(0L) + 1024L * 1024L - 1L) / (1024L * 1024L)
}
