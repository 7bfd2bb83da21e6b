/*
 * Lists every action the onboarding screen can send; the desktop maps each one to an
 * OnboardingController call.
 */
package app.stop1984.shared.ui

sealed interface OnboardingAction {
    data object UseTemporaryAccess : OnboardingAction
    data object StartPairing : OnboardingAction
    data object StartQrPairing : OnboardingAction
    data object StartTelegramPairing : OnboardingAction
    data object OpenTelegram : OnboardingAction
    data object CopyCode : OnboardingAction
    data object CopyLink : OnboardingAction
    data object Refresh : OnboardingAction
    data object Cancel : OnboardingAction
    data object Retry : OnboardingAction
    data object Continue : OnboardingAction
}
