/*
 * Turns raw bytes into a base64url SHA-256 digest string.
 */
package app.stop1984.core.credential

fun interface CredentialEnrollmentDigest { fun sha256Base64Url(value: ByteArray): String }
