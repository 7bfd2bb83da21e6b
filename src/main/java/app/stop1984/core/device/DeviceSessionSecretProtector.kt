/*
 * Reversible byte transform: protect wraps the token before it is stored, and unprotect restores
 * it on read.
 */
package app.stop1984.core.device

interface DeviceSessionSecretProtector {
  fun protect(plainText: ByteArray): ByteArray

  fun unprotect(cipherText: ByteArray): ByteArray
}
