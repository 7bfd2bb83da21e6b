/*
 * How a release artifact is trusted (ReleaseUpdatePayload): by its Authenticode certificate.
 */
package app.stop1984.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UpdateArtifactTrust {
    @SerialName("authenticode") AUTHENTICODE,
}
