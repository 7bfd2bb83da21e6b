/*
 * Describes a version-3 IPC request that kotlinx.serialization encodes with snake_case keys; only
 * request_id, command and payload must be supplied.
 */
package app.stop1984.core.ipc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class IpcV3Request(
    @SerialName("schema_version") val schemaVersion: Int = 3,
    @SerialName("message_type") val messageType: String = "request",
    @SerialName("request_id") val requestId: String,
    val command: String,
    val payload: JsonObject,
)
