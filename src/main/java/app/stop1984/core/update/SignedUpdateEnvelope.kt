/*
 * Pairs a payload string with its signature and a schema version number for serialization.
 */
package app.stop1984.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignedUpdateEnvelope(
    @SerialName("schema_version") val schemaVersion: Int,
    val payload: String,
    val signature: String,
)
