/*
 * Sets up the process-wide VPN relay over standard input and output. Also provides the
 * little-endian integer and exact-read helpers used for its framing.
 */
@file:JvmName("WindowsVpnServicePipeClientKt")

package app.stop1984.desktop

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.LazyThreadSafetyMode

/**
 * Synchronized lazy initialization builds the relay once per process. If a require fails, the
 * exception reaches the caller and the next access runs the checks again.
 */
private val processDesktopVpnRelay: DesktopVpnRelay by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    require(System.getProperty("os.name").contains("Windows", ignoreCase = true)) {
        "Windows VPN service relay is only available on Windows"
    }
    require(System.getenv("STOP1984_VPN_RELAY") == "stdio-v1") {
        "Windows VPN service relay is unavailable"
    }
    val input = BufferedInputStream(FileInputStream(FileDescriptor.`in`))
    val output = BufferedOutputStream(FileOutputStream(FileDescriptor.out))
    // Standard output now carries relay frames, so console output goes to stderr.
    System.setOut(System.err)
    FramedDesktopVpnRelay(
        input,
        output,
    )
}

fun initializeDesktopVpnRelay(): DesktopVpnRelay = processDesktopVpnRelay

/**
 * The least significant byte comes first, so 0x01020304 becomes 04 03 02 01.
 */
internal fun Int.toLittleEndianBytes(): ByteArray = byteArrayOf(
    toByte(),
    (this ushr 8).toByte(),
    (this ushr 16).toByte(),
    (this ushr 24).toByte(),
)

/**
 * Reads the first four bytes. Masking with 0xff stops sign extension, so ff 00 00 00 gives 255,
 * not -1.
 */
internal fun ByteArray.littleEndianInt(): Int =
    (this[0].toInt() and 0xff) or
        ((this[1].toInt() and 0xff) shl 8) or
        ((this[2].toInt() and 0xff) shl 16) or
        ((this[3].toInt() and 0xff) shl 24)

internal fun InputStream.readExact(length: Int): ByteArray {
    val bytes = ByteArray(length)
    var offset = 0
    while (offset < length) {
        // read may return fewer bytes than requested, so the loop continues until the full length
        // is filled. A length of 0 returns an empty array.
        val read = read(bytes, offset, length - offset)
        if (read < 0) {
            throw EOFException("VPN service relay closed unexpectedly")
        }
        offset += read
    }
    return bytes
}
