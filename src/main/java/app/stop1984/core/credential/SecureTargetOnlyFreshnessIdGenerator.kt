/*
 * Each call returns a new pair: a prefixed request ID from 16 random bytes and a separate 32-byte
 * nonce, both Base64url-encoded without padding.
 */
package app.stop1984.core.credential

import java.security.SecureRandom
import java.util.Base64

class SecureTargetOnlyFreshnessIdGenerator(
    private val secureRandom: SecureRandom = SecureRandom(),
) : TargetOnlyFreshnessIdGenerator {
    override fun next(): TargetOnlyFreshnessIds {
        val request = ByteArray(16)
        secureRandom.nextBytes(request)
        // The nonce is a separate draw, so it shares no bytes with the request ID.
        val nonce = ByteArray(32)
        secureRandom.nextBytes(nonce)
        // The request ID is 4 + 22 = 26 characters, and the unprefixed nonce is 43 characters.
        return TargetOnlyFreshnessIds(
            "pfr_" + Base64.getUrlEncoder().withoutPadding().encodeToString(request),
            Base64.getUrlEncoder().withoutPadding().encodeToString(nonce),
        )
    }
}
