/*
 * Runs an installation reset action on the IO dispatcher and publishes the resulting view to
 * Compose state.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.stop1984.core.credential.InstallationResetView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runResetAction(
    action: suspend () -> InstallationResetView,
    resetView: MutableState<InstallationResetView?>,
    resetGeneration: MutableIntState,
    resetBusy: MutableState<Boolean>,
) {
    try {
        resetView.value =
            withContext(Dispatchers.IO) {
                action()
            }
        // The generation changes on every successful reset, so observers can react even when the
        // new view equals the old one.
        resetGeneration.intValue++
    } finally {
        // Runs even if the action throws; then the view and generation stay unchanged.
        resetBusy.value = false
    }
}
