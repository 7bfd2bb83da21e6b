/*
 * Hashes the given bytes with SHA-256 and encodes all 32 digest bytes as unpadded URL-safe Base64,
 * giving 43 characters.
 */
package app.stop1984.core.credential

import java.security.MessageDigest
import java.util.Base64

internal object DesktopRolloutAdmissionDigest : RolloutAdmissionDigest {
    override fun sha256Base64Url(value: ByteArray): String = Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(value))
}
