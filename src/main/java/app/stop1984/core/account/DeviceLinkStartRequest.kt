/*
 * Starts linking a device with its id, type and model, plus optional session version and token.
 */
package app.stop1984.core.account

data class DeviceLinkStartRequest(
    val deviceId: String,
    val deviceType: String,
    val deviceModel: String,
    val deviceSessionVersion: Int? = null,
    val deviceSessionToken: String? = null,
)
