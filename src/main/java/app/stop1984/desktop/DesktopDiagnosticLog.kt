/*
 * Turns desktop events, engine runtime events, phase9 text lines and HTTP timings into single-line
 * JSON records, each stamped with "at" and a "component" tag. Free-form values are reduced to
 * allow-listed words, clamped numbers or a digest before they are written. Every record goes
 * through append, which stores it in the shared buffer first and then offers it to the optional
 * onLine sink.
 */
package app.stop1984.desktop

import app.stop1984.core.ipc.RuntimeDiagnosticEvent
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DesktopDiagnosticLog {
    @JvmStatic
    val buffer = DesktopDiagnosticBuffer()

    /**
     * Optional sink that receives every appended line after it has been
     * stored in the in-memory buffer. Failures of the sink are ignored.
     */
    @JvmStatic
    @Volatile
    var onLine: ((String) -> Unit)? = null

    @JvmName("replaceOnLine")
    fun setOnLine(sink: ((String) -> Unit)?) {
        onLine = sink
    }

    fun record(event: DesktopDiagnosticEvent, state: String? = null, count: Int? = null) {
        val line = buildJsonObject {
            put("at", Instant.now().toString())
            put("component", "desktop")
            put("event", event.name.lowercase())
            // Matching is case-insensitive and the lowercased form is stored, e.g. "Connected"
            // becomes "connected"; anything outside SAFE_STATES becomes "other".
            state?.let { put("state", if (it.lowercase() in SAFE_STATES) it.lowercase() else "other") }
            // Clamped, e.g. -3 becomes 0 and 2,000,000 becomes 1,000,000.
            count?.let { put("count", it.coerceIn(0, 1_000_000)) }
        }.toString()
        append(line)
    }

    fun service(event: RuntimeDiagnosticEvent) {
        val line = buildJsonObject {
            // Uses the event's own Unix seconds rather than the current time.
            put("at", Instant.ofEpochSecond(event.unixTime).toString())
            put("component", "engine")
            put("sequence", event.sequence)
            put("engine", event.engine)
            put("phase", event.phase)
            // An empty causes list is written as an empty string.
            put("causes", event.causes.joinToString(","))
            event.exitCode?.let { put("exit_code", it) }
        }.toString()
        append(line)
    }

    /**
     * Takes the first "code=" or "state=" token of 2 to 81 uppercase letters, digits or
     * underscores followed by whitespace or line end; "x code=ENGINE_START_FAILED" records that
     * code, while an unlisted token records "OTHER".
     */
    fun phase9(line: String) {
        val safeCode = Regex("(?:code|state)=([A-Z][A-Z0-9_]{1,80})(?:\\s|$)")
            .find(line)?.groupValues?.get(1)?.takeIf { it in SAFE_CODES }
        val bounded = buildJsonObject {
            put("at", Instant.now().toString())
            put("component", "phase9")
            put("code", safeCode ?: "OTHER")
            if (safeCode == null) {
                // Unknown codes are only recorded as a SHA-256 digest.
                val original = Regex("(?:code|state)=([A-Z][A-Z0-9_]{1,80})(?:\\s|$)")
                    .find(line)?.groupValues?.get(1)
                // A line with no matching token gets "OTHER" and no digest.
                if (original != null) {
                    // Each digest byte becomes two lowercase hex digits, giving a 64-character
                    // string.
                    MessageDigest.getInstance("SHA-256")
                        .digest(original.toByteArray(Charsets.UTF_8))
                        .joinToString("") { "%02x".format(it) }
                        .let { put("code_sha256", it) }
                }
            }
        }.toString()
        append(bounded)
    }

    fun http(kind: String, status: Int, elapsedMillis: Long) {
        // Re-checks the kind against the allowed names, so any other caller's value is logged as
        // "other".
        val safeKind = when (kind) {
            "profiles", "prepare", "commit", "rollback", "account", "enrollment", "admission", "other" -> kind
            else -> "other"
        }
        append(
            buildJsonObject {
                put("at", Instant.now().toString())
                put("component", "http")
                put("operation", safeKind)
                // Kept within 0..599; 0 also marks a request that threw before returning.
                put("status", status.coerceIn(0, 599))
                // Capped at one hour.
                put("elapsed_ms", elapsedMillis.coerceIn(0, 3_600_000L))
            }.toString(),
        )
    }

    private fun append(line: String) {
        // Buffering comes first, so the line is kept even when the sink throws; runCatching
        // swallows sink failures.
        buffer.append(line)
        runCatching { onLine?.invoke(line) }
    }

    /**
     * Compared against the lowercased state in record.
     */
    private val SAFE_STATES = setOf(
        "idle", "connecting", "connected", "disconnecting", "error", "active", "broken",
        "not_yet", "not_enrolled", "foreign", "unknown", "awaiting_owner", "checking",
        "temporary", "success", "failed", "retryable",
        "sing_box", "trust_tunnel", "stun_tls", "naive", "vless",
    )
    /**
     * Only these exact codes appear in clear in phase9 records; any other matched token is stored
     * as a digest.
     */
    private val SAFE_CODES = setOf(
        "INVALID_DEVICE_SESSION",
        "ENGINE_START_FAILED",
        "ENGINE_RUNTIME_FAILED",
        "ENGINE_STOP_FAILED",
        "ROLLOUT_PREPARE_NOT_ADMITTED",
        "ROLLOUT_ENFORCE_NOT_ADMITTED",
        "ROLLOUT_PACKAGE_IDENTITY_UNAVAILABLE",
        "MANAGED_FRESHNESS_INVALID",
        "MANAGED_CLIENT_CAPABILITIES_EXPIRED",
        "MANAGED_ENGINE_NOT_AVAILABLE",
        "CREDENTIAL_GENERATION_REPLAY",
        "LOCAL_AUTHORITY_UNAVAILABLE",
        "CONTROL_PLANE_UNAVAILABLE",
    )
}

enum class DesktopDiagnosticEvent {
    APPLICATION_STARTED,
    SERVICE_RESTARTED,
    SERVICE_HISTORY_GAP,
    SERVICE_UNAVAILABLE,
    QUEUE_DROPPED,
    STOPSHIELD_STATE,
    CONNECTION_REQUESTED,
    DISCONNECT_REQUESTED,
    CONNECTION_STATE,
}
