/*
 * Commands the update service accepts; each is sent as its lower-case name.
 */
package app.stop1984.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UpdateCommand {
    @SerialName("version") VERSION,
    @SerialName("status") STATUS,
    @SerialName("prepare") PREPARE,
    @SerialName("install") INSTALL,
}
