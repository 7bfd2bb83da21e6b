/*
 * Bundles a transport, the profile and local policy JSON, and an optional traffic limit in bytes.
 */
package app.stop1984.desktop

import app.stop1984.core.ipc.IpcV3Transport
import kotlinx.serialization.json.JsonObject

data class TypedLaunchIntent(
    val transport: IpcV3Transport,
    val profile: JsonObject,
    val localPolicy: JsonObject,
    val trafficLimitBytes: Long?,
)
