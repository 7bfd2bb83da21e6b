/*
 * What was observed about this device's StopShield key.
 */
package app.stop1984.shared.stopshield

enum class StopShieldDeviceKeyObservation {
    PRESENT,
    CONFIRMED_MISSING,
    UNAVAILABLE,
}
