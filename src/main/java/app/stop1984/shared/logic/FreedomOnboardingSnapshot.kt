/*
 * Onboarding snapshot whose defaults mean incomplete, unpaired, with no temporary access
 * requested.
 */
package app.stop1984.shared.logic

import app.stop1984.core.pairing.PairingPresentation

data class FreedomOnboardingSnapshot(
    val completed: Boolean = false,
    val pairing: PairingPresentation? = null,
    val temporaryAccessRequested: Boolean = false,
)
