/*
 * Outcome of a device binding check; Rejected carries both trimmed ids.
 */
package app.stop1984.core.profile

sealed interface DeviceBindingCheck {
    data object Accepted : DeviceBindingCheck
    data class Rejected(val boundDeviceId: String, val localDeviceId: String) : DeviceBindingCheck
}
