/*
 * Sends one update-service request over a Windows named pipe and reads back one response, both as
 * JSON text from UpdateServiceIpc.json. The exchange is a single write followed by a single read,
 * and any failure is returned inside the Result.
 */
package app.stop1984.desktop

import app.stop1984.core.update.UpdateIpcRequest
import app.stop1984.core.update.UpdateIpcResponse
import app.stop1984.core.update.UpdateServiceIpc
import java.io.RandomAccessFile

class WindowsUpdateServicePipeClient(
    private val pipePath: String = "\\\\.\\pipe\\stop1984-update-service.v1",
) : DesktopUpdateServiceClient {
    override fun send(request: UpdateIpcRequest): Result<UpdateIpcResponse> = runCatching {
        require(System.getProperty("os.name").contains("Windows", ignoreCase = true)) {
            "Windows update service pipe client is only available on Windows"
        }
        val encodedRequest = UpdateServiceIpc.json
            .encodeToString(UpdateIpcRequest.serializer(), request)
            .encodeToByteArray()
        // Requests and responses are limited to a single 8 KiB pipe message.
        require(encodedRequest.size <= 8192) {
            "Update service request is too large"
        }

        // openNamedPipeWithRetry opens the pipe as a read-write file, and use closes it after the
        // exchange.
        val encodedResponse = openNamedPipeWithRetry { RandomAccessFile(pipePath, "rw") }.use { pipe ->
            pipe.write(encodedRequest)
            val buffer = ByteArray(8192)
            // One read of at most 8192 bytes makes up the whole response. A result of -1 means the
            // service closed the pipe without answering.
            val bytesRead = pipe.read(buffer)
            require(bytesRead >= 0) { "Update service pipe closed without a response" }
            buffer.decodeToString(0, bytesRead)
        }
        UpdateServiceIpc.json.decodeFromString(UpdateIpcResponse.serializer(), encodedResponse)
    }
}
