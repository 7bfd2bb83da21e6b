/*
 * Stage of onboarding that the onboarding screen draws.
 */
package app.stop1984.shared.logic

enum class OnboardingStage {
    STARTING,
    PREPARING,
    AUTHORIZATION_CHOICE,
    TEMP_READY,
    DEVICE_SESSION_RECOVERY,
    PAIRING_PENDING,
    ACCOUNT_BOUND_NO_ENTITLEMENT,
    SYNCING_MANAGED,
    SWITCHING_TO_MANAGED,
    HANDOVER_FAILED,
    READY,
    PAIRING_EXPIRED,
    PAIRING_DENIED,
    OFFLINE,
    FAILED,
}
