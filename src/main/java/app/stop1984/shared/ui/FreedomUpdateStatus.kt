/*
 * Where the application update stands; NONE hides the update banner.
 */
package app.stop1984.shared.ui

enum class FreedomUpdateStatus {
    NONE,
    CHECKING,
    DOWNLOADING,
    AVAILABLE,
    INSTALLING,
    ERROR,
    MANUAL,
}
