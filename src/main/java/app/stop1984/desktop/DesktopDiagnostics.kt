/*
 * Polls a local VPN service over IPC for diagnostic events, copies them into the shared diagnostic
 * log, and uploads log lines through remote log senders. start connects the log to a long-lived
 * sender, so each new line is queued for pump to upload. collectServiceEvents keeps a cursor, the
 * service instance id and an availability flag between calls, and a mutex guards them.
 * uploadSnapshot first collects the latest service events, then sends the whole buffered log
 * through a separate sender.
 */
package app.stop1984.desktop

import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.account.JvmAccountHttpTransport
import app.stop1984.core.device.DesktopDeviceSessionProvider
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.VpnServiceIpcV3
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DesktopDiagnostics(
    private val baseUrl: String,
    private val deviceId: String,
    private val appVersion: String,
    private val client: DesktopVpnServiceV3Client = WindowsVpnServiceV3PipeClient(),
    private val credentials: () -> DeviceSessionCredentials? = DesktopDeviceSessionProvider()::getExistingCredentials,
    private val token: () -> String? = { System.getenv("STOP1984_DEBUG_LOG_TOKEN") },
    private val transport: AccountHttpTransport = JvmAccountHttpTransport(),
) {
    private val sender = newSender()
    private val collectMutex = Mutex()
    private var instanceId: String? = null
    private var cursor = 0L
    private var unavailable = false

    fun start() {
        DesktopDiagnosticLog.setOnLine(sender::enqueue)
        DesktopDiagnosticLog.record(DesktopDiagnosticEvent.APPLICATION_STARTED)
    }

    // Holding the mutex keeps cursor and instanceId consistent when polls overlap. A failed send,
    // a response that isn't ok, or data of the wrong shape all go to onFailure.
    suspend fun collectServiceEvents(): Unit = collectMutex.withLock {
        val request = VpnServiceIpcV3.diagnosticEventsRequest("diagnostic-events", cursor)
        runCatching {
            val raw = client.send(request).getOrThrow()
            val response = VpnServiceIpcV3.decodeResponse(raw, request.requestId)
            require(response.ok)
            (response.data as? IpcV3ResponseData.DiagnosticEvents)?.snapshot
                ?: error("diagnostic response invalid")
        }.onSuccess { snapshot ->
            unavailable = false
            // A new instance id means the service restarted and its sequences start over, so the
            // cursor returns to 0. The restart is recorded only when an earlier instance had been
            // seen.
            if (instanceId != snapshot.instanceId) {
                if (instanceId != null) DesktopDiagnosticLog.record(DesktopDiagnosticEvent.SERVICE_RESTARTED)
                instanceId = snapshot.instanceId
                cursor = 0L
                // Wait for a snapshot that starts at the new instance's oldest event
                if (snapshot.events.firstOrNull()?.sequence != snapshot.oldestSequence) return@withLock
            }
            // Example: with cursor 10 and oldestSequence 15, events 11 to 14 left the service's
            // history before they were read, so a gap is recorded.
            if (cursor > 0L && snapshot.oldestSequence > cursor + 1L) {
                DesktopDiagnosticLog.record(DesktopDiagnosticEvent.SERVICE_HISTORY_GAP)
            }
            // The cursor follows each replayed event's sequence, so the next request starts after
            // the last event logged.
            snapshot.events.filter { it.sequence > cursor }.forEach { event ->
                DesktopDiagnosticLog.service(event)
                cursor = event.sequence
            }
        }.onFailure {
            // Recorded once per outage, because the flag is cleared only by the next successful
            // poll.
            if (!unavailable) DesktopDiagnosticLog.record(DesktopDiagnosticEvent.SERVICE_UNAVAILABLE)
            unavailable = true
        }
    }

    suspend fun pump(): DesktopUploadResult = sender.pump()

    suspend fun tick() = collectServiceEvents()

    suspend fun upload(): DesktopUploadResult = pump()

    fun stop() {
        DesktopDiagnosticLog.setOnLine(null)
    }

    // A fresh sender holds a copy of the buffer, so the long-lived queue is not touched. The loop
    // pumps until the copy drains, and any result other than SENT is returned at once.
    suspend fun uploadSnapshot(): DesktopUploadResult {
        collectServiceEvents()
        val manual = newSender()
        DesktopDiagnosticLog.buffer.snapshot().forEach(manual::enqueue)
        if (manual.queuedLines() == 0) return DesktopUploadResult.EMPTY
        while (manual.queuedLines() > 0) {
            val result = manual.pump()
            if (result != DesktopUploadResult.SENT) return result
        }
        return DesktopUploadResult.SENT
    }

    private fun newSender() = DesktopRemoteLogSender(
        baseUrl = baseUrl,
        deviceId = deviceId,
        appVersion = appVersion,
        credentials = credentials,
        legacyToken = token,
        transport = transport,
    )
}
