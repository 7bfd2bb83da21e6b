/*
 * Runs one onboarding action while holding the onboarding mutex, so concurrent callers reach the
 * controller one at a time.
 */
package app.stop1984.desktop

import androidx.compose.runtime.MutableState
import app.stop1984.shared.logic.OnboardingController
import app.stop1984.shared.ui.OnboardingAction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun handleOnboardingActionLocked(
    onboardingMutex: Mutex,
    action: OnboardingAction,
    onboardingController: OnboardingController,
    focusSignal: MutableState<Int>,
) {
    onboardingMutex.withLock {
        // A URL that opens successfully raises focusSignal by one; a failed open leaves it
        // unchanged.
        handleOnboardingAction(
            action = action,
            onboardingController = onboardingController,
            openUrl = { url -> if (openExternalUrl(url)) focusSignal.value += 1 },
            copyText = { text -> copyPublicPairingText(text) },
        )
    }
}
