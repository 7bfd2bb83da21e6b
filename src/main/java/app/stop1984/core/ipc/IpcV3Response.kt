/*
 * Holds a version-3 IPC reply whose data and error are nullable.
 */
package app.stop1984.core.ipc

data class IpcV3Response(
    val requestId: String,
    val ok: Boolean,
    val data: IpcV3ResponseData?,
    val error: IpcV3Error?,
)
