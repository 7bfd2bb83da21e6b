/*
 * Single-method interface that supplies a device identifier as a string.
 */
package app.stop1984.core.device

fun interface DeviceIdProvider {
  fun getDeviceId(): String
}
