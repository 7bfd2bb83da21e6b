/*
 * The result of parsing a profile: either the profile with any warnings, or an error message.
 */
package app.stop1984.core.profile

sealed interface ProfileParseResult {
    data class Success(
        val profile: Profile,
        val warnings: List<String> = emptyList(),
    ) : ProfileParseResult

    data class Error(val message: String) : ProfileParseResult
}
