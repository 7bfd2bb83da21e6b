/*
 * Identifies a managed target by binding, device and installation ids, which are checked on
 * construction and written as a snake_case JSON object.
 */
package app.stop1984.core.ipc

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class ManagedTargetScope(
    val accountDeviceBindingId: String,
    val deviceId: String,
    val installationId: String,
) {
    init {
        // Regex.matches requires the whole id to match, and a failure throws
        // IllegalArgumentException.
        require(ACCOUNT_DEVICE_BINDING_ID.matches(accountDeviceBindingId))
        deviceId.requireDeviceId()
        require(INSTALLATION_ID.matches(installationId))
    }

    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("account_device_binding_id", accountDeviceBindingId)
        put("device_id", deviceId)
        put("installation_id", installationId)
    }
}
