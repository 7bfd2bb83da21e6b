/*
 * Colour tone of the StopShield banner.
 */
package app.stop1984.shared.stopshield

enum class StopShieldTone {
    GREEN,
    GRAY,
    RED,
}
