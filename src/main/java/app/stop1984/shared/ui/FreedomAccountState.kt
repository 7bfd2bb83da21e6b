/*
 * Models the account screen as exactly one state: loading, unbound, unreachable, failed with a
 * message, or loaded with account details, so a when over it can be exhaustive.
 */
package app.stop1984.shared.ui

import app.stop1984.core.access.EffectiveClientCapabilities

sealed interface FreedomAccountState {
    data object Loading : FreedomAccountState
    data object Unbound : FreedomAccountState
    data object Unreachable : FreedomAccountState
    data class Failed(val message: String) : FreedomAccountState
    /**
     * selectedLocation and locations are private, so callers cannot read them, yet they still
     * count in the generated equals, hashCode and toString.
     */
    data class Loaded(
        val displayName: String,
        val handle: String,
        val subscriptionStatus: String,
        val planName: String,
        val isAdmin: Boolean,
        val freedomScreenEnabled: Boolean,
        val devicesCount: Int,
        val deviceSessionEnrolled: Boolean,
        private val selectedLocation: String,
        private val locations: List<FreedomLocation>,
        val capabilities: EffectiveClientCapabilities,
    ) : FreedomAccountState
}

/** Room 101 opens only for a loaded account whose capabilities allow it (Pro/Admin, known authority). */
val FreedomAccountState.canOpenRoom101: Boolean
    get() = (this as? FreedomAccountState.Loaded)?.capabilities?.canOpenRoom101 == true
