/*
 * Exchanges one length-prefixed request and response over a stream pair, holding a lock so that
 * concurrent callers cannot interleave frames. Requests may be up to 1 MiB, but replies may only
 * be 1 to 65,536 bytes.
 */
package app.stop1984.desktop

import java.io.InputStream
import java.io.OutputStream

class FramedDesktopVpnRelay(private val input: InputStream, private val output: OutputStream) : DesktopVpnRelay {
    private val lock = Any()

    override fun exchange(request: ByteArray): ByteArray = synchronized(lock) {
        require(request.isNotEmpty() && request.size <= 1_048_576) { "VPN service request is too large" }
        output.write(request.size.toLittleEndianBytes())
        output.write(request)
        output.flush()
        val length = input.readExact(Int.SIZE_BYTES).littleEndianInt()
        require(length in 1..65_536) { "VPN service relay response length rejected" }
        input.readExact(length)
    }
}
