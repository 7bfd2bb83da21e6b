/*
 * Models one update release as a serializable record, mapping snake_case JSON keys to Kotlin
 * properties.
 */
package app.stop1984.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing, and dates and versions are
 * kept as unparsed strings.
 */
@Serializable
data class ReleaseUpdatePayload(
    val version: String,
    @SerialName("msi_url") val msiUrl: String,
    val sha256: String,
    val size: Long,
    @SerialName("artifact_trust") val artifactTrust: UpdateArtifactTrust,
    @SerialName("authenticode_certificate_sha256") val authenticodeCertificateSha256: String,
    @SerialName("published_at") val publishedAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("minimum_version") val minimumVersion: String,
)
