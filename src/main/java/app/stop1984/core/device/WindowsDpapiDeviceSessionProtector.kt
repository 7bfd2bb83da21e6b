/*
 * Encrypts and decrypts session secrets through Windows DPAPI via JNA's Crypt32Util, binding them
 * to the current Windows account.
 */
package app.stop1984.core.device

import com.sun.jna.platform.win32.Crypt32Util

object WindowsDpapiDeviceSessionProtector : DeviceSessionSecretProtector {
    // Flag 1 is CRYPTPROTECT_UI_FORBIDDEN: never show a prompt.
    override fun protect(plainText: ByteArray): ByteArray = Crypt32Util.cryptProtectData(plainText, 1)

    /**
     * Succeeds only where DPAPI can recover the key used by protect.
     */
    override fun unprotect(cipherText: ByteArray): ByteArray = Crypt32Util.cryptUnprotectData(cipherText, 1)
}
