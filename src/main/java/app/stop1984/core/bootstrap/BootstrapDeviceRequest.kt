/*
 * Identifies the calling device; register, exchangeTemporary and startPairing all take this
 * request.
 */
package app.stop1984.core.bootstrap

data class BootstrapDeviceRequest(
    val deviceId: String,
    val deviceType: String,
    val deviceModel: String,
    val appVersion: String,
)
