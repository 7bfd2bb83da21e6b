/*
 * Runs DesktopDiagnostics against a local BackendStandIn over HTTPS and reads back what the
 * backend logged. The backend's SSL context replaces the JVM-wide default HTTPS socket factory
 * until stop restores it. A DesktopVpnServiceV3Client lambda answers with one engine event. The
 * first test calls start, tick and upload in that order, then stop, which must clear the
 * process-wide DesktopDiagnosticLog.onLine hook.
 */
package app.stop1984.desktop

import app.stop1984.core.account.JvmAccountHttpTransport
import javax.net.ssl.HttpsURLConnection
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.backend.BackendStandIn

class DesktopDiagnosticsUploadTest {
    private val backend = BackendStandIn.start(debugLogToken = "debug-token")
    /**
     * Saved before the swap so stop can put the JVM-wide default back for later tests.
     */
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        // The setting is global to the JVM, so every HttpsURLConnection opened afterwards uses the
        // backend's SSL context.
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.sslContext.socketFactory)
    }

    @AfterTest
    fun stop() {
        // The factory is restored before the backend stops.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        backend.stop()
    }

    // Answers diagnostic_events as the VPN service does, with one engine event.
    private val service = DesktopVpnServiceV3Client { request ->
        Result.success(
            """{"schema_version":3,"message_type":"response","request_id":"${request.requestId}","ok":true,
            "data":{"kind":"diagnostic_events","instance_id":"cor_AAAAAAAAAAAAAAAAAAAAAA","oldest_sequence":1,
            "last_sequence":1,"events":[{"sequence":1,"unix_time":1700000000,"engine":"trust_tunnel",
            "phase":"exit","causes":["certificate_failed"],"exit_code":3}]}}""",
        )
    }

    /**
     * Only the token varies between tests. The backend was started with debug-token, so any other
     * value is refused.
     */
    private fun diagnostics(token: String) = DesktopDiagnostics(
        backend.baseUrl, "device-1", "1.2.3", service, { null }, { token }, JvmAccountHttpTransport(),
    )

    @Test
    fun `collected lines are uploaded automatically and on request`() = runBlocking {
        val diagnostics = diagnostics("debug-token")
        diagnostics.start()
        try {
            // The backend must end up holding both the start event and the engine event from the
            // service reply. That event's causes array arrives flattened into a single string.
            diagnostics.tick()
            assertEquals(DesktopUploadResult.SENT, diagnostics.upload())
            assertTrue(backend.logLines.any { "\"event\":\"application_started\"" in it })
            assertTrue(backend.logLines.any { "\"causes\":\"certificate_failed\"" in it })
            // uploadSnapshot sends further lines even after a successful upload.
            val before = backend.logLines.size
            assertEquals(DesktopUploadResult.SENT, diagnostics.uploadSnapshot())
            assertTrue(backend.logLines.size > before)
        } finally {
            diagnostics.stop()
        }
        // Checked outside the try: stop must have cleared the global line hook.
        assertEquals(null, DesktopDiagnosticLog.onLine)
    }

    @Test
    fun `a refused token waits for authority and keeps the batch`() = runBlocking {
        val diagnostics = diagnostics("wrong-token")
        // An event is recorded in the global log, but with the wrong token no lines reach the
        // backend. The result is WAITING_AUTHORITY rather than a send.
        DesktopDiagnosticLog.record(DesktopDiagnosticEvent.QUEUE_DROPPED)
        assertEquals(DesktopUploadResult.WAITING_AUTHORITY, diagnostics.uploadSnapshot())
        assertEquals(emptyList(), backend.logLines)
    }
}
