/*
 * The tests cover a full pending-to-approved pairing, expiry and terminal replies, start replies
 * whose links or fields do not match, and how registration and temporary-profile exchange map HTTP
 * codes. Replies are consumed in order, so each test queues exactly the answers its calls use. The
 * recorded paths show which endpoints were hit.
 */
package app.stop1984.core.pairing

import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpResponse
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.DeviceSessionCredentials
import app.stop1984.core.bootstrap.BootstrapDeviceRequest
import app.stop1984.core.bootstrap.BootstrapRegisterResult
import app.stop1984.core.bootstrap.BootstrapTemporaryResult
import app.stop1984.core.bootstrap.HttpBootstrapApi
import app.stop1984.core.bootstrap.PairingStartResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

// Drives HttpBootstrapApi and PairingCoordinator over a scripted transport: each path answers with
// the next queued status and body.
class PairingCoordinatorTest {
    /**
     * Records the part of each URL after /bootstrap/v1 and answers with the next queued reply;
     * removeFirst throws on a call that was not scripted.
     */
    private class Scripted : AccountHttpTransport {
        val replies = ArrayDeque<Pair<Int, String>>()
        val paths = mutableListOf<String>()
        override suspend fun execute(request: AccountHttpRequest): AccountHttpResponse {
            paths += request.url.substringAfter("/bootstrap/v1")
            val (code, body) = replies.removeFirst()
            return AccountHttpResponse(code, body)
        }
    }

    /**
     * 4 times 10 plus 3 gives 43 URL-safe characters; the token must appear unchanged in both the
     * QR link and the Telegram start parameter.
     */
    private val token = "Ab_-".repeat(10) + "xyz"
    private val started = """{"pairing_id":"p1","status":"pending","short_code":"123-456",
        "qr_payload":"https://pairing.example/pair/$token",
        "telegram_url":"https://t.me/pairing_example_bot?start=pair_$token",
        "expires_at":"2026-01-01T12:10:00Z","poll_after_seconds":3}"""
    private val device = BootstrapDeviceRequest("dev", "windows", "PC", "1.0")
    private val transport = Scripted()
    /**
     * Device credentials and a direct route are fixed, so only the transport varies between tests.
     */
    private val api = HttpBootstrapApi("http://127.0.0.1:1/api/app/activation", transport,
        { DeviceSessionCredentials(1, "B".repeat(43)) }, { BackendRoute.Direct })

    /**
     * A status reply for pairing p1 with the same expiry and poll delay as the start reply.
     */
    private fun status(status: String) =
        """{"pairing_id":"p1","status":"$status","expires_at":"2026-01-01T12:10:00Z","poll_after_seconds":3}"""

    @Test
    fun pairingRunsFromPendingToApproved() = runBlocking {
        val coordinator = PairingCoordinator(api)
        transport.replies += 200 to started
        transport.replies += 200 to status("pending")
        transport.replies += 200 to status("approved")
        val pending = assertIs<PairingFlowState.Pending>(coordinator.start(device))
        assertEquals("123-456", pending.pairing.shortCode)
        // A pending status leaves the state equal to the one start returned.
        assertEquals(pending, coordinator.refresh())
        assertEquals(PairingFlowState.Approved("p1"), coordinator.refresh())
        assertEquals(listOf("/pair/start", "/pair/status", "/pair/status"), transport.paths)
    }

    @Test
    fun expiryAndTerminalRepliesEndThePairing() = runBlocking {
        val coordinator = PairingCoordinator(api)
        // refresh before start fails without sending anything. The recorded paths are start,
        // status, status, cancel, cancel, status, so index 4 is the second cancel.
        assertEquals(PairingFlowState.Failed("no active pairing"), coordinator.refresh())
        transport.replies += 200 to started
        coordinator.start(device)
        // HTTP 410 counts as expiry, yet the coordinator still sends status requests afterwards.
        transport.replies += 410 to "{}"
        assertEquals(PairingFlowState.Expired("p1"), coordinator.refresh())
        transport.replies += 200 to status("expired")
        assertEquals(PairingFlowState.Expired("p1"), coordinator.refresh())
        // A 409 whose body names the denied status maps to Denied; a 409 with no status becomes
        // Failed.
        transport.replies += 409 to """{"code":"pairing_not_pending","status":"denied"}"""
        assertEquals(PairingFlowState.Denied("p1"), coordinator.cancel())
        transport.replies += 409 to "{}"
        assertEquals(PairingFlowState.Failed("unknown pairing status"), coordinator.cancel())
        transport.replies += 503 to ""
        // 503 is retryable rather than terminal.
        assertIs<PairingFlowState.Retryable>(coordinator.refresh())
        assertEquals("/pair/cancel", transport.paths[4])
    }

    @Test
    fun startRejectsUnpinnedLinks() = runBlocking {
        val invalid = PairingStartResult.Failed("invalid pairing response")
        // Each body breaks one rule: wrong QR host, token mismatch between the two links, a status
        // other than pending, and a zero poll delay.
        for (body in listOf(
            started.replace("pairing.example", "evil.example"),
            started.replace("start=pair_$token", "start=pair_${token.reversed()}"),
            started.replace("\"pending\"", "\"approved\""),
            started.replace("\"poll_after_seconds\":3", "\"poll_after_seconds\":0"),
        )) {
            transport.replies += 200 to body
            assertEquals(invalid, api.startPairing(device))
        }
        // The code in the body picks the result: provisional_not_found gives NotRegistered and
        // rate_limited gives RateLimited.
        transport.replies += 404 to """{"code":"provisional_not_found"}"""
        assertEquals(PairingStartResult.NotRegistered, api.startPairing(device))
        transport.replies += 429 to """{"code":"rate_limited"}"""
        assertEquals(PairingStartResult.RateLimited, api.startPairing(device))
    }

    @Test
    fun registerAndTemporaryExchangeMapCodes() = runBlocking {
        transport.replies += 200 to """{"created":true}"""
        assertEquals(BootstrapRegisterResult.Success(true), api.register(device))
        // For register, a bare 404 is Unreachable and a 429 is Failed with the status in its
        // message.
        transport.replies += 404 to ""
        assertEquals(BootstrapRegisterResult.Unreachable, api.register(device))
        transport.replies += 429 to "{}"
        assertEquals(BootstrapRegisterResult.Failed("HTTP 429"), api.register(device))
        transport.replies += 403 to """{"code":"temporary_quota_exceeded"}"""
        assertEquals(BootstrapTemporaryResult.QuotaExceeded, api.exchangeTemporary(device))
        // A blank profile is rejected even with status 200.
        transport.replies += 200 to """{"profile":" "}"""
        assertIs<BootstrapTemporaryResult.Failed>(api.exchangeTemporary(device))
        // Credentials that throw give Failed before any request is sent, so the count is five:
        // three register calls and two exchanges.
        val noSession = HttpBootstrapApi("http://127.0.0.1:1", transport, { error("locked") }, { BackendRoute.Direct })
        assertEquals(BootstrapRegisterResult.Failed("device session unavailable"), noSession.register(device))
        assertEquals(5, transport.paths.size)
    }
}
