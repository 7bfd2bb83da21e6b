/*
 * Commands of the v2 IPC envelope (IpcRequest).
 */
package app.stop1984.core.ipc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IpcCommand {
    @SerialName("version") VERSION,
    @SerialName("status") STATUS,
    @SerialName("connect") CONNECT,
    @SerialName("disconnect") DISCONNECT,
}
