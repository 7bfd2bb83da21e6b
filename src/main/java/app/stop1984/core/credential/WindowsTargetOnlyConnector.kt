/*
 * Connects a device, with an optional managed label and local policy, returning its outcome.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

interface WindowsTargetOnlyConnector {
    suspend fun connect(
        deviceId: String,
        managedLabel: String?,
        localPolicy: JsonObject,
    ): WindowsTargetOnlyConnectResult
}
