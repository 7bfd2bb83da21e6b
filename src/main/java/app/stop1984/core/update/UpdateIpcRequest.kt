package app.stop1984.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * IPC request carrying a single [UpdateCommand], identified by its request id.
 */
@Serializable
data class UpdateIpcRequest(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    @SerialName("request_id") val requestId: String,
    val command: UpdateCommand,
)
