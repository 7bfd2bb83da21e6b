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
