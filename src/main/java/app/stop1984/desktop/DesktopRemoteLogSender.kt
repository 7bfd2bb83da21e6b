/*
 * Buffers diagnostic log lines in memory and uploads them to the debug log endpoint in
 * size-limited JSON batches over HTTPS. Callers may enqueue from any thread. Calls to pump are
 * serialized by a mutex; each one resumes the single pending batch or cuts a new one from the
 * queue, builds its request once credentials or a debug token are available, and classifies the
 * response. A batch stays pending until it is acknowledged, until it is dropped after four
 * failures, or until a 401 resets it so the next pump rebuilds it.
 */
package app.stop1984.desktop

import app.stop1984.core.account.AccountHttpRequest
import app.stop1984.core.account.AccountHttpTransport
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.DeviceSessionCredentials
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URI
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CancellationException

class DesktopRemoteLogSender(
    baseUrl: String,
    private val deviceId: String,
    private val appVersion: String,
    private val credentials: () -> DeviceSessionCredentials?,
    private val legacyToken: () -> String?,
    private val transport: AccountHttpTransport,
    private val sessionId: String = "win-" + UUID.randomUUID().toString(),
) {
    private val endpoint = "${baseUrl.trimEnd('/')}/debug/logs"
    init {
        // A bad endpoint, device id, version or session id makes construction throw
        // IllegalArgumentException. The endpoint must use https, have a host and carry no user
        // info, query or fragment.
        val uri = URI(endpoint); require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        require(deviceId.matches(Regex("[A-Za-z0-9._-]{1,160}")))
        require(appVersion.matches(Regex("[0-9][A-Za-z0-9.+_-]{0,79}")))
        require(sessionId.matches(Regex("[A-Za-z0-9._-]{1,120}")))
    }
    private val queue = ArrayDeque<String>()
    private val mutex = Mutex()
    private var sequence = 0L
    /**
     * At most one batch is in flight at a time, and retries resend it with the same batch_seq.
     */
    private var pending: Batch? = null
    private var droppedLines = 0L
    private class Batch(val lines: List<String>, val sequence: Long) { var request: AccountHttpRequest? = null; var attempts = 0 }
    /**
     * The queue is shared with pump's synchronized blocks. A line must be 1 to 512 characters long
     * and contain no control characters.
     */
    @Synchronized fun enqueue(line: String) {
        require(line.isNotEmpty() && line.length < 513 && line.none { it.isISOControl() })
        // Oldest lines are discarded once the queue is full.
        while (queue.size >= 4_000) { queue.removeFirst(); droppedLines++ }
        queue.addLast(line)
    }
    /**
     * Lines in the pending batch have already left the queue, so they are added back into the
     * count.
     */
    @Synchronized fun queuedLines(): Int = queue.size + (pending?.lines?.size ?: 0)

    suspend fun pump(): DesktopUploadResult = mutex.withLock {
        val batch = synchronized(this) {
            pending ?: if (queue.isEmpty()) null else {
                val lines = ArrayList<String>(); var bytes = 0
                while (queue.isNotEmpty() && lines.size < 80) {
                    // A line's cost is its JSON-escaped UTF-8 length plus one separator byte, so
                    // "abc" costs 5 + 1 = 6. A batch closes at 80 lines or 60 KiB.
                    val next = JsonPrimitive(queue.first()).toString().toByteArray(Charsets.UTF_8).size + 1
                    if (bytes + next > 60 * 1024) break
                    lines.add(queue.removeFirst()); bytes += next
                }
                Batch(lines, ++sequence).also { pending = it }
            }
        } ?: return DesktopUploadResult.EMPTY
        // The request is cached on the batch so retries resend the same body. A null from
        // buildRequest leaves the batch pending.
        val request = batch.request ?: buildRequest(batch)?.also { batch.request = it } ?: return DesktopUploadResult.WAITING_AUTHORITY
        // A status of 0 marks a failed or unacknowledged upload that counts as a retry.
        val status = try {
            val response = transport.execute(request)
            if (response.statusCode in 200..299) {
                val body = runCatching { Json.parseToJsonElement(response.body) as? JsonObject }.getOrNull()
                // A 2xx response only counts as delivered when its body is a JSON object whose
                // string status is "ok" or "duplicate".
                val ok = body?.get("status")?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content in listOf("ok", "duplicate")
                if (ok) response.statusCode else 0
            } else response.statusCode
        } catch (error: CancellationException) { throw error } catch (_: Exception) { 0 }
        return when (status) {
            in 200..299 -> { synchronized(this) { pending = null }; DesktopUploadResult.SENT }
            // Clearing the cached request makes the next pump read the credentials again.
            401 -> { batch.request = null; batch.attempts = 0; DesktopUploadResult.WAITING_AUTHORITY }
            else -> { batch.attempts++; if (batch.attempts >= 4) { synchronized(this) { droppedLines += batch.lines.size; pending = null }; DesktopUploadResult.DROPPED } else DesktopUploadResult.RETRYABLE }
        }
    }

    private fun buildRequest(batch: Batch): AccountHttpRequest? {
        // A provider that throws is treated as having no value.
        val session = runCatching { credentials() }.getOrNull(); val legacy = runCatching { legacyToken() }.getOrNull()?.trim()
        val token = legacy?.takeIf { it.isNotEmpty() && it.length <= 1024 && it.none { c -> c.isISOControl() } }
        if (session == null && token == null) return null
        val body = buildJsonObject {
            put("device_id", deviceId); put("session_id", sessionId); put("batch_seq", batch.sequence); put("app_version", appVersion)
            put("package_name", "app.stop1984.desktop"); put("device_model", "Windows desktop")
            if (session != null) { put("device_session_version", session.version); put("device_session_token", session.token) }
            put("lines", JsonArray(batch.lines.map { JsonPrimitive(it) }))
        }.toString()
        // An oversized body also returns null, so pump reports WAITING_AUTHORITY and the batch
        // stays pending.
        if (body.toByteArray(Charsets.UTF_8).size > 64 * 1024) return null
        val headers = mutableMapOf("Content-Type" to "application/json", "Accept" to "application/json")
        if (token != null) headers["X-Stop1984-Debug-Token"] = token
        return AccountHttpRequest("POST", endpoint, body, headers, 6_000, 5_000, BackendRoute.Direct, maxResponseBytes = 4_096)
    }
}

enum class DesktopUploadResult { SENT, EMPTY, WAITING_AUTHORITY, RETRYABLE, DROPPED }
