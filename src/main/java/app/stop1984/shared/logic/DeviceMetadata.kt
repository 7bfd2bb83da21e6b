/*
 * Plain value describing a device's type, model and app version.
 */
package app.stop1984.shared.logic

data class DeviceMetadata(
    val type: String,
    val model: String,
    val appVersion: String,
) {
}
