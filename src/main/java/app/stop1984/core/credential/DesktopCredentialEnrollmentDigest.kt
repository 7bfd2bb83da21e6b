/*
 * Hashes bytes with SHA-256 and encodes the 32-byte digest as URL-safe Base64 for the enrollment
 * digest interface.
 */
package app.stop1984.core.credential

import java.security.MessageDigest
import java.util.Base64

internal object DesktopCredentialEnrollmentDigest : CredentialEnrollmentDigest {
    override fun sha256Base64Url(value: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        // Without padding, a 32-byte digest always encodes to 43 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }
}
