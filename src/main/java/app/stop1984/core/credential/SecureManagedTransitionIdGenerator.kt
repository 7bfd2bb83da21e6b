/*
 * Builds request IDs from 16 bytes of an injectable SecureRandom, Base64url-encoded without
 * padding after a fixed prefix.
 */
package app.stop1984.core.credential

import java.security.SecureRandom
import java.util.Base64

class SecureManagedTransitionIdGenerator(
    private val secureRandom: SecureRandom = SecureRandom(),
) : ManagedTransitionIdGenerator {
    override fun nextRequestId(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        // 16 bytes encode to 22 characters, so every ID is 8 + 22 = 30 characters long.
        return "managed_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
