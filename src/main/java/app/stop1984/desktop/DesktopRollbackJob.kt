/*
 * Turns a confirmed rollback offer into one delivery attempt, then maps the outcome to a
 * controller status message and to changes in caller-owned Compose state. All mutable values are
 * borrowed from the caller, and run only clears rollbackBusy, so setting it beforehand is left to
 * whoever starts the job.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.stop1984.core.credential.WindowsTargetOnlyDeliveryResult
import app.stop1984.core.credential.WindowsTargetOnlyRollbackOffer
import app.stop1984.shared.logic.FreedomController
import app.stop1984.shared.logic.FreedomProfilesSyncOutcome

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the managed rollback on the IO dispatcher while holding the
 * controller mutex, then syncs ordinary profiles after a completed
 * rollback. Only a completed rollback followed by an applied profile
 * sync advances the authority digest. After the mutex is released the
 * StopShield refresh generation and the focus signal are bumped, and
 * every branch clears the reentrancy guard.
 */
internal class DesktopRollbackJob(
    private val controllerMutex: Mutex,
    private val controller: FreedomController,
    private val phase9Composition: DesktopPhase9Composition,
    private val confirmation: WindowsTargetOnlyRollbackOffer,
    private val lastTargetSyncAuthorityDigest: MutableState<String?>,
    private val stopShieldRefreshGeneration: MutableIntState,
    private val focusSignal: MutableState<Int>,
    private val rollbackBusy: MutableState<Boolean>
) {
    public suspend fun run() {
        try {
            // Delivery, profile sync and the status message all happen inside one lock, so no
            // other holder of controllerMutex can run between the rollback and the sync.
            controllerMutex.withLock {
                val result =
                    withContext(Dispatchers.IO) {
                        // The lock stays held while this blocking call runs on the IO dispatcher,
                        // because withLock spans the whole withContext call.
                        DesktopFreedomRollbackRequest(phase9Composition, confirmation)()
                    }
                // A Retryable result with code MANAGED_ROLLBACK_REQUIRES_IDLE asks the user to
                // disable the VPN first, and other retryable codes say the status will be
                // rechecked. Every result that is neither RolledBack nor Retryable gets the
                // generic failure message.
                when (result) {
                    is WindowsTargetOnlyDeliveryResult.RolledBack -> {
                        // Any sync outcome other than Applied leaves the digest unchanged and only
                        // asks the user to refresh the profile list.
                        when (controller.syncProfiles()) {
                            FreedomProfilesSyncOutcome.Applied -> {
                                // The rollback completed and the ordinary profiles
                                // were applied, so the authority digest may advance.
                                lastTargetSyncAuthorityDigest.value =
                                    result.status.authorityDigest
                                controller.setMessage("Обычные профили восстановлены")
                            }

                            else ->
                                controller.setMessage(
                                    "Откат завершён. Обновите список обычных профилей.",
                                )
                        }
                    }

                    is WindowsTargetOnlyDeliveryResult.Retryable ->
                        controller.setMessage(
                            if (result.code == "MANAGED_ROLLBACK_REQUIRES_IDLE") {
                                "Сначала отключите VPN"
                            } else {
                                "Откат пока не завершён. Статус проверится повторно."
                            },
                        )

                    else ->
                        controller.setMessage(
                            "Не удалось завершить откат. " +
                                "Проверьте состояние StopShield.",
                        )
                }
            }
            // Reached only when the locked block returns normally. If delivery or sync throws,
            // these increments are skipped, but finally still clears rollbackBusy.
            stopShieldRefreshGeneration.intValue += 1
            focusSignal.value += 1
        } finally {
            // Always release the reentrancy guard, on every branch.
            rollbackBusy.value = false
        }
    }
}
