/*
 * Renders a dialog that drives an installation reset as a state machine, whose phase, code, URL,
 * target account and cancellable flag all come from the InstallationResetView. When no operation
 * exists or the last one is COMPLETE, the user types the previous account number and ticks an
 * acknowledgement to start a reset through onBegin. While an operation is in progress, the dialog
 * shows phase text and offers the polling, cancel, approval and relink callbacks. The view's code,
 * when present, takes priority over the phase for the explanatory message.
 */
package app.stop1984.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.stop1984.core.credential.InstallationResetPhase
import app.stop1984.core.credential.InstallationResetView

@Composable
fun DesktopInstallationResetDialog(
    view: InstallationResetView,
    currentAccount: Long?,
    busy: Boolean,
    onBegin: (Long?) -> Unit,
    onCancel: () -> Unit,
    onPoll: () -> Unit,
    onOpenApproval: (String) -> Unit,
    onRelink: () -> Unit,
    onDismiss: () -> Unit
) {
    val complete = view.phase == InstallationResetPhase.COMPLETE
    // Keying typedAccount on completion clears the typed account when the operation reaches COMPLETE or
    // leaves it, so an old entry is not reused for a new reset.
    var typedAccount by remember(complete) { mutableStateOf("") }
    // The acknowledgement is cleared whenever the typed account, the current account or completion changes.
    var typedAcknowledged by remember(typedAccount, currentAccount, complete) { mutableStateOf(false) }
    // A reset can be started when no operation exists and again after one completes. Every other
    // phase only offers follow-up actions.
    val begin = view.phase == null || complete
    // The text must be 1–19 ASCII digits. A 19-digit value above Long.MAX_VALUE still passes this
    // check, but toLongOrNull then returns null, so target stays null.
    val locallyWellFormed = typedAccount.isNotEmpty() && typedAccount.length < 20 && typedAccount.all { it in '0'..'9' }
    // The target must be positive and differ from a known positive current account. For example,
    // "0" gives null, and "42" with a current account of 42 gives null. With a null current
    // account, 0 is used, so target is always null until the current account is known.
    val target = if (locallyWellFormed) typedAccount.toLongOrNull()?.takeIf {
        it > 0 && (currentAccount ?: 0L) > 0 && it != currentAccount
    } else null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Перепривязка устройства") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    when (view.code) {
                        // The phase explanation is used only when the service reports no code. Any
                        // unrecognized code falls to the generic paused message.
                        null -> when (view.phase) {
                            null -> "Операция отзывает старый ключ и готовит установку для другого вашего аккаунта. Сначала отключите VPN; потребуется подтверждение в Telegram предыдущего аккаунта."
                            InstallationResetPhase.PREPARE -> "Сохранён точный запрос подтверждения. Ожидается ответ сервера."
                            InstallationResetPhase.OWNER -> "Подтвердите перепривязку в Telegram предыдущего аккаунта. До подтверждения можно отменить запрос."
                            InstallationResetPhase.FINALIZE -> "Фиксируется разрешённый сброс. Не меняйте аккаунт и не удаляйте состояние: ответ может потребовать точного повтора."
                            InstallationResetPhase.APPLY -> "Служба проверяет подписанную квитанцию и завершает локальный сброс. Повтор после перезапуска использует ту же квитанцию."
                            InstallationResetPhase.REPLACEMENT -> "Старый ключ удалён. Привяжите устройство к аккаунту ${view.targetAccountId} через Telegram. Новый ключ создастся только после допуска и подтверждения владельца."
                            InstallationResetPhase.COMPLETE -> "Новая привязка и активный ключ подтверждены службой. Управляемая доставка по-прежнему требует отдельного допуска."
                        }
                        "RESET_LOCAL_STATE_INVALID" -> "Не удалось проверить сохранённую операцию. Не удаляйте файл состояния и ключи вручную."
                        "RESET_KEYSET_REFRESH_REQUIRED" -> "Нужен свежий проверенный набор ключей. Отмените запрос до сброса и обновите состояние устройства."
                        "RESET_SOURCE_CHANGED" -> "Состояние службы изменилось. До отправки сброса нужно отменить запрос и проверить устройство заново."
                        "RESET_CLIENT_STATE_INVALID" -> "Не удалось проверить сохранённые запросы клиента. Сброс на сервер не отправлен."
                        "RESET_CLIENT_WORK_PENDING" -> "Есть незавершённый запрос предыдущей установки. Сначала завершите его; неизвестный результат не будет удалён ради перепривязки."
                        "RESET_REPLACEMENT_NOT_ACTIVE" -> "Ожидается регистрация нового ключа с допуском и подтверждением владельца."
                        "RESET_PREVIOUS_ACCOUNT_REQUIRED", "CREDENTIAL_ACCOUNT_BINDING_MISMATCH" -> "Сначала верните привязку предыдущего аккаунта через Telegram. Новый аккаунт не может разрешить удаление его ключа."
                        "CREDENTIAL_ACCOUNT_SCOPE_UNAVAILABLE" -> "У службы нет проверенного подтверждения аккаунта старого ключа. Сброс не отправлен; нужно подписанное восстановление, а не ручное удаление ключа."
                        "CREDENTIAL_INSTALLATION_RESET_NOT_READY" -> "Отключите VPN. Перепривязка доступна только без незавершённой операции и управляемой доставки."
                        "IPC_INVALID_COMMAND", "IPC_UNSUPPORTED_SCHEMA" -> "Установленная служба ещё не поддерживает эту операцию. Нужен согласованный новый пакет; сброс на сервер не отправлен."
                        else -> "Перепривязка приостановлена. Сохранённая операция не потеряна; подключения остаются защищены."
                    }
                )
                // The raw code is echoed only if it is 3–64 characters, starts with an uppercase
                // letter and continues with uppercase letters, digits or underscores. Other values
                // still get a message above but are not printed.
                view.code?.takeIf { Regex("[A-Z][A-Z0-9_]{2,63}").matches(it) }?.let {
                    Text("Код: $it", style = MaterialTheme.typography.bodySmall)
                }
                if (begin) {
                    Text("Текущий аккаунт: ${currentAccount ?: "не определён"}")
                    OutlinedTextField(
                        value = typedAccount,
                        onValueChange = { if (it.length <= 19) typedAccount = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Аккаунт предыдущей установки") },
                        singleLine = true
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = typedAcknowledged,
                            onCheckedChange = { typedAcknowledged = it },
                            enabled = !busy
                        )
                        Text("Оба аккаунта мои; понимаю, что старый ключ будет отозван")
                    }
                }
                // The approval link appears only in the OWNER phase and only when the view
                // supplies a URL.
                view.telegramUrl?.takeIf { view.phase == InstallationResetPhase.OWNER }?.let { url ->
                    TextButton(onClick = { onOpenApproval(url) }, enabled = !busy) { Text("Открыть подтверждение в Telegram") }
                }
                // Because && binds tighter than ||, the relink button always shows in REPLACEMENT.
                // In the begin state it shows unless the code reports invalid local or client
                // state.
                if (view.phase == InstallationResetPhase.REPLACEMENT || begin && view.code !in setOf(
                        "RESET_LOCAL_STATE_INVALID",
                        "RESET_CLIENT_STATE_INVALID"
                    )
                ) {
                    TextButton(onClick = onRelink, enabled = !busy) { Text("Открыть привязку нового устройства") }
                }
                // Whether the request can be withdrawn is decided by the view, not by the phase
                // here.
                if (view.cancellable) TextButton(onClick = onCancel, enabled = !busy) { Text("Отменить операцию") }
                // Polling is offered for every in-progress phase, because the dialog does not
                // advance on its own.
                if (!begin) TextButton(onClick = onPoll, enabled = !busy) { Text("Проверить состояние") }
            }
        },
        confirmButton = {
            if (begin) {
                // Starting requires the acknowledgement, a valid target, no pending work and no
                // invalid local state. The onClick also guards on target, so a null target never
                // reaches onBegin.
                TextButton(
                    onClick = { target?.let(onBegin) },
                    enabled = !busy && typedAcknowledged && target != null && view.code != "RESET_LOCAL_STATE_INVALID"
                ) { Text("Начать перепривязку") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } }
    )
}
