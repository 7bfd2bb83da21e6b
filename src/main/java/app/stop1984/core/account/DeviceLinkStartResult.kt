/*
 * Outcome of starting a device link: a code with a Telegram URL, an unreachable backend, or a
 * failure message.
 */
package app.stop1984.core.account

sealed interface DeviceLinkStartResult {
    data class Success(
        val code: String,
        val telegramUrl: String,
    ) : DeviceLinkStartResult

    /** The backend could not be reached. */
    data object Unreachable : DeviceLinkStartResult

    data class Failed(val message: String) : DeviceLinkStartResult
}
