/*
 * Engines named by the v2 IPC envelope (IpcRequest, IpcResponse).
 */
package app.stop1984.core.ipc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EngineKind {
    @SerialName("sing_box") SING_BOX,
    @SerialName("stun_tls") STUN_TLS,
    @SerialName("trust_tunnel") TRUST_TUNNEL,
}
