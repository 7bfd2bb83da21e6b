/*
 * Settings screens to navigate to: home, application, or a labelled profile.
 */
package app.stop1984.desktop

sealed interface DesktopSettingsRoute {
    data object Home : DesktopSettingsRoute
    data object Application : DesktopSettingsRoute
    data class Profile(val label: String) : DesktopSettingsRoute
}
