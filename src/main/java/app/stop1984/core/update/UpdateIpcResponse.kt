/*
 * Defines the serializable reply of the update service, with snake_case wire names mapped to
 * Kotlin properties. Only ok and state have no defaults, so decoding fails when either is absent.
 */
package app.stop1984.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Byte counts default to zero, so a reply that omits them decodes as no progress.
 */
@Serializable
data class UpdateIpcResponse(
    @SerialName("schema_version")
    val schemaVersion: Int = 1,
    @SerialName("request_id")
    val requestId: String? = null,
    val ok: Boolean,
    val state: UpdateState,
    @SerialName("service_version")
    val serviceVersion: String? = null,
    @SerialName("ipc_schema_version")
    val ipcSchemaVersion: Int? = null,
    @SerialName("target_version")
    val targetVersion: String? = null,
    @SerialName("downloaded_bytes")
    val downloadedBytes: Long = 0,
    @SerialName("total_bytes")
    val totalBytes: Long = 0,
    @SerialName("error_code")
    val errorCode: String? = null,
)
