/*
 * A fun interface, so a lambda can supply the SHA-256 base64url hashing.
 */
package app.stop1984.core.credential

fun interface RolloutAdmissionDigest {
    fun sha256Base64Url(value: ByteArray): String
}
