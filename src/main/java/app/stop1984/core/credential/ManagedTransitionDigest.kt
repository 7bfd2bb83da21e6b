/*
 * Hashes raw bytes into a string, per its name a SHA-256 digest in base64url.
 */
package app.stop1984.core.credential

interface ManagedTransitionDigest {
    fun sha256Base64Url(value: ByteArray): String
}
