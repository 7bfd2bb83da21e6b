/*
 * Pairs a profile with its origin, managed label and authority revision, so that two subjects are
 * equal exactly when the verification-relevant fields match. Equality and hashing both go through
 * a private key built once at construction, which lets the tracker treat reselecting an equal
 * subject as a no-op. A null label or revision counts the same as an empty one.
 */
package app.stop1984.shared.stopshield

import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType

class StopShieldSubject(
    private val profile: Profile,
    val origin: ProfileOrigin,
    private val managedLabel: String? = null,
    private val authorityRevision: String? = null,
) {
    val isManaged: Boolean
        get() = origin == ProfileOrigin.STOP1984_MANAGED

    /**
     * Values are copied into the key when the subject is constructed, and equality reads only this
     * key.
     */
    private val key = Key(
        origin = origin,
        managedLabel = managedLabel.orEmpty(),
        profileVersion = profile.version,
        profileName = profile.name,
        tunnelType = profile.tunnelType,
        boundDeviceId = profile.boundDeviceId,
        expirationDate = profile.expirationDate,
        authorityRevision = authorityRevision.orEmpty(),
    )

    override fun equals(other: Any?): Boolean = other is StopShieldSubject && key == other.key

    override fun hashCode(): Int = key.hashCode()

    /**
     * Omits the device id, expiration date and profile version, even though equality still
     * compares them.
     */
    override fun toString(): String = "StopShieldSubject(origin=$origin, managedLabel=${managedLabel.orEmpty()}, " +
        "profileName=${profile.name}, tunnelType=${profile.tunnelType}, authorityRevision=${authorityRevision.orEmpty()})"

    private data class Key(
        val origin: ProfileOrigin,
        val managedLabel: String,
        val profileVersion: Int,
        val profileName: String,
        val tunnelType: TunnelType,
        val boundDeviceId: String,
        val expirationDate: Long,
        val authorityRevision: String,
    )
}
