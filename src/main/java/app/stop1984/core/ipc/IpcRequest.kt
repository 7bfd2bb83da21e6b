/*
 * Serializable IPC request envelope with snake_case wire keys; only requestId and command are
 * required, the rest default.
 */
package app.stop1984.core.ipc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, fields left at their defaults, including schema_version, are
 * omitted when encoding and restored when decoding.
 */
@Serializable
data class IpcRequest(
    @SerialName("schema_version") val schemaVersion: Int = 2,
    @SerialName("request_id") val requestId: String,
    val command: IpcCommand,
    val engine: EngineKind? = null,
    val config: String? = null,
    @SerialName("profile_label") val profileLabel: String? = null,
    @SerialName("traffic_limit_bytes") val trafficLimitBytes: Long? = null,
)
