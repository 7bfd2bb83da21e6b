/*
 * Exposes desktopLaunchPreflightError as a reusable Profile-to-String? function object.
 */
package app.stop1984.desktop

import app.stop1984.core.profile.Profile

internal object PreflightErrorFunction : (Profile) -> String? {
    override fun invoke(profile: Profile): String? = profile.desktopLaunchPreflightError()
}
