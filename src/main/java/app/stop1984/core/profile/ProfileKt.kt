/*
 * Compares a profile's bound device id with the local one after trimming both. It rejects only
 * when both are non-empty and differ.
 */
@file:JvmName("ProfileKt")

package app.stop1984.core.profile

fun Profile.checkDeviceBinding(localDeviceId: String): DeviceBindingCheck {
  val device = localDeviceId.trim()
  val expected = boundDeviceId.trim()
  // For example, a bound id of " abc " matches a local id of "abc", and an empty bound id accepts
  // any device.
  return if (expected.isNotEmpty() && device.isNotEmpty() && expected != device) {
    DeviceBindingCheck.Rejected(expected, device)
  } else {
    DeviceBindingCheck.Accepted
  }
}
