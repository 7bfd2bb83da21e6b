/*
 * Hashes bytes with SHA-256 and returns URL-safe Base64 without padding, so the 32-byte digest
 * becomes 43 characters.
 */
package app.stop1984.core.credential

import java.security.MessageDigest
import java.util.Base64

internal object DesktopManagedTransitionDigest : ManagedTransitionDigest {
    override fun sha256Base64Url(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(value),
        )
}
