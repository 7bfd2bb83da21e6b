/*
 * Both directions return a fresh copy of the input bytes, unchanged, so callers never share a
 * buffer with their argument.
 */
package app.stop1984.core.device

object OwnerOnlyFileDeviceSessionProtector : DeviceSessionSecretProtector {
    override fun protect(plainText: ByteArray): ByteArray = plainText.copyOf()
    override fun unprotect(cipherText: ByteArray): ByteArray = cipherText.copyOf()
}
