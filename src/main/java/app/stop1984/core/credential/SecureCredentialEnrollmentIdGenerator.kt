/*
 * Creates enrollment request IDs from 16 SecureRandom bytes, prefixed with enroll_.
 */
package app.stop1984.core.credential

import java.security.SecureRandom
import java.util.Base64

class SecureCredentialEnrollmentIdGenerator(
    private val secureRandom: SecureRandom = SecureRandom(),
) : CredentialEnrollmentIdGenerator {
    override fun nextRequestId(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        // Sixteen bytes encode to 22 unpadded URL-safe characters, so every ID is 29 characters
        // long.
        return "enroll_" +
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
