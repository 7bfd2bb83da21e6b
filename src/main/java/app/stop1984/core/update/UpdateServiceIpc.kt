/*
 * Holds the shared Json configuration for update IPC and builds one request per command, each
 * tagged with the caller's request id.
 */
package app.stop1984.core.update

import kotlinx.serialization.json.Json

object UpdateServiceIpc {
    val json: Json = Json {
        // Defaults are always written, while null-valued fields are left out of the output.
        encodeDefaults = true
        explicitNulls = false
        // An unrecognized key makes decoding throw instead of being silently dropped.
        ignoreUnknownKeys = false
    }

    fun versionRequest(requestId: String): UpdateIpcRequest =
        UpdateIpcRequest(requestId = requestId, command = UpdateCommand.VERSION)

    fun statusRequest(requestId: String): UpdateIpcRequest =
        UpdateIpcRequest(requestId = requestId, command = UpdateCommand.STATUS)

    fun prepareRequest(requestId: String): UpdateIpcRequest =
        UpdateIpcRequest(requestId = requestId, command = UpdateCommand.PREPARE)

    fun installRequest(requestId: String): UpdateIpcRequest =
        UpdateIpcRequest(requestId = requestId, command = UpdateCommand.INSTALL)
}
