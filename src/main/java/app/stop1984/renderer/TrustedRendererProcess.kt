/*
 * Runs a single request–response exchange: one length-prefixed request is read from input and
 * handed to TrustedRendererProtocol.process, and the result is written back in the same framing.
 * The return value is a process status: 0 for success; 2 for bad framing, extra input or any
 * thrown error; 3 for an empty or oversized response.
 */
package app.stop1984.renderer

import app.stop1984.core.renderer.TrustedRendererProtocol
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object TrustedRendererProcess {
    fun run(input: InputStream, output: OutputStream): Int {
        val request = readFrame(input) ?: return 2
        // Exactly one request frame is accepted; trailing bytes are rejected.
        if (input.read() != -1) return 2
        val response =
            try {
                TrustedRendererProtocol.process(request)
            } catch (_: Throwable) {
                return 2
            }
        // Responses may reach 1,048,576 bytes, four times the request limit.
        if (response.size !in 1..1_048_576) return 3
        writeFrame(output, response)
        return 0
    }

    // A frame is a 4-byte little-endian length followed by that many payload bytes.
    private fun readFrame(input: InputStream): ByteArray? {
        val header = input.readNBytes(Int.SIZE_BYTES)
        if (header.size != Int.SIZE_BYTES) return null
        val length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).int
        // Zero, negative (high bit set) and oversized lengths fail here, before the payload is
        // read.
        if (length !in 1..262_144) return null
        val payload = input.readNBytes(length)
        if (payload.size != length) return null
        return payload
    }

    private fun writeFrame(
        output: OutputStream,
        response: ByteArray,
    ) {
        val header =
            ByteBuffer.allocate(Int.SIZE_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(response.size)
                .array()
        output.write(header)
        output.write(response)
        output.flush()
    }
}
