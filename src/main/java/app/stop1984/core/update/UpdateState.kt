/*
 * States the update service reports, as lower snake-case names on the wire.
 */
package app.stop1984.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UpdateState {
    @SerialName("idle") IDLE,
    @SerialName("checking") CHECKING,
    @SerialName("downloading") DOWNLOADING,
    @SerialName("ready") READY,
    @SerialName("installing") INSTALLING,
    @SerialName("error") ERROR,
    @SerialName("up_to_date") UP_TO_DATE,
    @SerialName("cancelled") CANCELLED,
}
