/*
 * Uses the same scheme as the managed-transition generator, differing only in the prefix placed
 * before each 16-byte random ID.
 */
package app.stop1984.core.credential

import java.security.SecureRandom
import java.util.Base64

class SecureRolloutAdmissionIdGenerator(
    private val secureRandom: SecureRandom = SecureRandom(),
) : RolloutAdmissionIdGenerator {
    override fun nextRequestId(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        // The result is 8 prefix characters plus 22 encoded ones.
        return "rollout_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
