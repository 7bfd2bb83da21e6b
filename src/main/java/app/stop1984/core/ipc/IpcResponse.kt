/*
 * Defines the serializable reply sent over IPC, mapping each Kotlin property to a snake_case JSON
 * key through SerialName, so status, engine, version, error and traffic fields travel together in
 * one flat object.
 */
package app.stop1984.core.ipc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only ok lacks a default, so decoding needs it; every other key may be absent and falls back to
 * schema_version 2, null, zero byte counts or traffic_available false.
 */
@Serializable
data class IpcResponse(
    @SerialName("schema_version") val schemaVersion: Int = 2,
    @SerialName("request_id") val requestId: String? = null,
    val ok: Boolean,
    @SerialName("state") val state: ServiceState? = null,
    @SerialName("active_engine") val activeEngine: EngineKind? = null,
    @SerialName("service_version") val serviceVersion: String? = null,
    @SerialName("ipc_schema_version") val ipcSchemaVersion: Int? = null,
    @SerialName("last_error") val lastError: String? = null,
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("diagnostic_id") val diagnosticId: String? = null,
    @SerialName("traffic_session_id") val trafficSessionId: Long? = null,
    @SerialName("rx_bytes") val rxBytes: Long = 0,
    @SerialName("tx_bytes") val txBytes: Long = 0,
    @SerialName("traffic_available") val trafficAvailable: Boolean = false,
)
