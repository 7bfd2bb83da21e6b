/*
 * Derives a short, fixed-length hex fingerprint from a string using SHA-256.
 */
package app.stop1984.core.device

import java.security.MessageDigest

internal fun String.shortSha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
    // Keeps 8 of the 32 digest bytes as 16 hex characters. The 0xff mask avoids sign extension.
    return digest.take(8).joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
