/*
 * Only STOP1984_MANAGED profiles consult the verification; temporary, user-local and
 * external-subscription profiles map to fixed states whatever it says. The when has no else
 * branch, so any new origin or verification case must be mapped here.
 */
package app.stop1984.shared.stopshield

import app.stop1984.core.access.ProfileOrigin

/**
 * Maps the selected profile's origin and its shield verification to the shield state shown to
 * the user. A missing selected profile has no shield.
 */
object StopShield {
    @JvmStatic
    fun state(
        origin: ProfileOrigin?,
        verification: StopShieldVerification
    ): StopShieldState? = when (origin) {
        null -> null
        ProfileOrigin.TEMPORARY -> StopShieldState.Temporary
        ProfileOrigin.USER_LOCAL, ProfileOrigin.EXTERNAL_SUBSCRIPTION -> StopShieldState.Foreign
        ProfileOrigin.STOP1984_MANAGED -> when (verification) {
            StopShieldVerification.Unknown -> StopShieldState.Checking
            StopShieldVerification.NotEnrolled -> StopShieldState.NotYet
            StopShieldVerification.AwaitingOwner -> StopShieldState.AwaitingOwner
            StopShieldVerification.Verified -> StopShieldState.Active
            is StopShieldVerification.Failed -> StopShieldState.Broken(verification.reason)
        }
    }
}

/*
 * Turns each StopShieldState into Russian text for the user. title gives a short label and
 * explanation gives a longer description. Broken is expanded by mapping its StopShieldFailure
 * reason to a cause phrase inside one fixed sentence. Both are exhaustive when expressions over
 * the sealed class and the enum, so adding a state or failure value stops compilation until its
 * text is added here.
 */

/** Короткое название состояния. */
fun StopShieldState.title(): String =
    when (this) {
        StopShieldState.Active -> "StopShield активна"
        StopShieldState.NotYet -> "StopShield ещё не подключена"
        StopShieldState.AwaitingOwner -> "Подтвердите устройство в Telegram"
        StopShieldState.Checking -> "StopShield проверяется"
        StopShieldState.Temporary -> "Временный доступ — StopShield включится после входа"
        // Foreign is a red state like Broken, but its title says protection does not apply rather
        // than that a check failed.
        StopShieldState.Foreign -> "Подключение не через сервер Stop1984 — StopShield не действует"
        is StopShieldState.Broken -> "StopShield: проверка не пройдена"
    }

/** Пояснение состояния для пользователя. */
fun StopShieldState.explanation(): String =
    when (this) {
        StopShieldState.Active ->
            "Профиль подписан Stop1984 и привязан к этому устройству. Подмену " +
                "профиля приложение заметит."
        // NotYet covers a server-issued profile on a device that StopShield has not reached yet,
        // so the text says the connection works as usual.
        StopShieldState.NotYet ->
            "Профиль выдан сервером Stop1984. Фирменная защита StopShield " +
                "подключается постепенно, до вашего устройства очередь ещё не дошла. " +
                "Подключение работает как обычно."
        StopShieldState.AwaitingOwner ->
            "Подтвердите это устройство в Telegram, чтобы Stop1984 создал для " +
                "него защищённый ключ. Обычные подключения продолжат работать как раньше."
        StopShieldState.Checking ->
            "Проверяем подпись профиля. Если сети нет, проверка повторится позже."
        StopShieldState.Temporary ->
            "Временный доступ нужен, чтобы дойти до Telegram и оформить подписку. " +
                "После входа в аккаунт профили придут с сервера Stop1984, и StopShield " +
                "станет доступна."
        StopShieldState.Foreign ->
            "Этот профиль добавлен вручную или получен не от Stop1984. Проверить, " +
                "кто его выдал, нельзя, поэтому StopShield к нему не применяется."
        is StopShieldState.Broken -> {
            // Причина красного состояния для пользователя — понятным языком.
            val cause = when (reason) {
                // Example: Broken(KEYSET_EXPIRED) gives the generic failure prefix, then this
                // phrase, then the advice to refresh the profile or send logs.
                StopShieldFailure.SIGNATURE_INVALID -> "подпись профиля не совпадает"
                StopShieldFailure.KEYSET_EXPIRED -> "срок ключей Stop1984 истёк"
                StopShieldFailure.SIGNER_REVOKED -> "ключ подписи отозван"
                StopShieldFailure.DEVICE_KEY_MISSING -> "ключ устройства не найден"
                StopShieldFailure.PROFILE_STALE -> "профиль устарел"
                // OTHER is the catch-all reason, and it still produces a complete sentence with a
                // generic cause.
                StopShieldFailure.OTHER -> "неизвестная ошибка проверки"
            }
            "Подпись профиля не прошла проверку: $cause. " +
                "Обновите профиль; если не поможет, отправьте логи разработчику."
        }
    }
