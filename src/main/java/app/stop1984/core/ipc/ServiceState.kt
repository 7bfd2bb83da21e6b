/*
 * The VPN service's connection state as the service reports it.
 */
package app.stop1984.core.ipc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ServiceState {
    @SerialName("idle") IDLE,
    @SerialName("connecting") CONNECTING,
    @SerialName("connected") CONNECTED,
    @SerialName("disconnecting") DISCONNECTING,
    @SerialName("error") ERROR,
}
