/*
 * Uploads a diagnostic log snapshot on the IO dispatcher and turns the upload result into a user
 * message on the controller.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState

import app.stop1984.shared.logic.FreedomController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendDiagnosticLogs(
    controller: FreedomController,
    diagnostics: DesktopDiagnostics,
    diagnosticsSending: MutableState<Boolean>,
) {
    try {
        val result =
            withContext(Dispatchers.IO) {
                diagnostics.uploadSnapshot()
            }
        controller.setMessage(
            when (result) {
                // SENT, EMPTY and WAITING_AUTHORITY each get their own message. Any other result
                // tells the user the logs remain buffered and to retry later.
                DesktopUploadResult.SENT -> "Логи отправлены разработчику"
                DesktopUploadResult.EMPTY -> "Буфер логов пока пуст"
                DesktopUploadResult.WAITING_AUTHORITY -> "Отправка логов ждёт действующей сессии устройства"
                else ->
                    "Не удалось отправить логи. Они сохранены в буфере — повторите позже"
            },
        )
    } finally {
        // Reset in finally so the sending flag clears even if the upload throws; in that case no
        // message is set.
        diagnosticsSending.value = false
    }
}
