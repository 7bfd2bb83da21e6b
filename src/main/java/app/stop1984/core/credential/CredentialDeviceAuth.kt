/*
 * Bundles a device id with version 1 device session credentials and rejects any other pairing at
 * construction, then renders them as the flat JSON fields device_id, device_session_version and
 * device_session_token.
 */
package app.stop1984.core.credential

import app.stop1984.core.account.DeviceSessionCredentials
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class CredentialDeviceAuth(
    val deviceId: String,
    val credentials: DeviceSessionCredentials
) {
    init {
        requireDeviceId(deviceId)
        // Only version 1 device session credentials are accepted.
        require(credentials.version == 1)
    }

    /**
     * Because init rejects every other version, device_session_version is always written as 1
     * here.
     */
    fun json(): JsonObject = buildJsonObject {
        put("device_id", deviceId)
        put("device_session_version", credentials.version)
        put("device_session_token", credentials.token)
    }
}
