/*
 * Exposes isDesktopLaunchSupported as a reusable function object over Profile.
 */
package app.stop1984.desktop

import app.stop1984.core.profile.Profile

internal object LaunchSupportedFunction : (Profile) -> Boolean {
    override fun invoke(profile: Profile): Boolean = profile.isDesktopLaunchSupported()
}
