/*
 * Identifies a device for calls such as logout; every field except deviceId may be null.
 */
package app.stop1984.core.account

data class AccountDeviceRequest(
    val deviceId: String,
    val userId: Long?,
    val token: String?,
    val deviceSessionVersion: Int? = null,
    val deviceSessionToken: String? = null,
)
