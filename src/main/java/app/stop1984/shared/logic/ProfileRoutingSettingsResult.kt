package app.stop1984.shared.logic

import app.stop1984.core.routing.ProfileRoutingOverride

/**
 * The outcome of checking routing settings is either a usable override or a list of field errors.
 */
sealed interface ProfileRoutingSettingsResult {
    /**
     * A null routingOverride still counts as success.
     */
    data class Success(
        val routingOverride: ProfileRoutingOverride?,
    ) : ProfileRoutingSettingsResult

    data class Invalid(
        val errors: List<ProfileRoutingInputError>,
    ) : ProfileRoutingSettingsResult
}
