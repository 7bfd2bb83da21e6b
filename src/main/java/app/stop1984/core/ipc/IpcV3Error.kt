/*
 * Holds an IPC error's code, retry flag, recovery and correlation id.
 */
package app.stop1984.core.ipc

data class IpcV3Error(
    val code: String,
    val retryable: Boolean,
    val recovery: IpcV3Recovery,
    val correlationId: String
)
