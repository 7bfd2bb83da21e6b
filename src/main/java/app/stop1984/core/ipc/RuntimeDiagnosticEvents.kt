/*
 * Validates a JSON diagnostics payload strictly and turns it into a RuntimeDiagnosticSnapshot,
 * throwing on any deviation. The top-level object is checked for exact keys, the instance id
 * format and a sequence window. Each event is then checked against that window and against fixed
 * vocabularies. The private text and number helpers reject wrong JSON types, and a final check
 * requires strictly increasing sequences.
 */
package app.stop1984.core.ipc

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

fun parseRuntimeDiagnostics(value: JsonObject): RuntimeDiagnosticSnapshot {
    // Exact key-set equality rejects both missing and extra fields.
    require(value.keys == setOf("kind", "instance_id", "oldest_sequence", "last_sequence", "events"))
    val instance = value.text("instance_id")
    require(Regex("cor_[A-Za-z0-9_-]{22}").matches(instance))
    val oldest = value.number("oldest_sequence")
    val last = value.number("last_sequence")
    // Either the window is empty with both values at zero, or oldest lies between 1 and last; for
    // example oldest 5 with last 3 fails.
    require(oldest == 0L && last == 0L || oldest in 1..last)
    val array = value["events"] as? JsonArray ?: error("diagnostic events missing")
    require(array.size <= 64)
    val events = array.map { raw ->
        val event = raw as? JsonObject ?: error("diagnostic event invalid")
        require(event.keys == setOf("sequence", "unix_time", "engine", "phase", "causes", "exit_code"))
        val sequence = event.number("sequence")
        // Every event must lie inside the window and zero is excluded, so an empty 0..0 window
        // admits no events.
        require(sequence in oldest..last && sequence > 0)
        val engine = event.text("engine")
        require(engine in setOf("sing_box", "trust_tunnel", "stun_tls"))
        val phase = event.text("phase")
        require(phase in setOf("start", "poll", "stop", "log", "exit"))
        val causesArray = event["causes"] as? JsonArray ?: error("diagnostic causes missing")
        require(causesArray.size in 1..17)
        val causes = causesArray.map {
            val cause = (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                ?: error("diagnostic cause invalid")
            require(cause in RUNTIME_DIAGNOSTIC_CAUSES)
            cause
        }
        require(causes.distinct().size == causes.size)
        // A JSON null gives a null exit code; otherwise the value must be an unquoted integer that
        // fits in an Int.
        val exit = event["exit_code"].takeUnless { it is JsonNull }?.let {
            (event["exit_code"] as? JsonPrimitive)?.takeUnless { primitive -> primitive.isString }?.intOrNull
                ?: error("diagnostic exit status invalid")
        }
        val timestamp = event.number("unix_time")
        require(timestamp <= 253_402_300_799L)
        RuntimeDiagnosticEvent(sequence, timestamp, engine, phase, causes, exit)
    }
    // Together with the window check, this means events are unique and ascending; for example,
    // sequences 3 then 3 fail.
    require(events.zipWithNext().all { (previous, next) -> previous.sequence < next.sequence })
    return RuntimeDiagnosticSnapshot(instance, oldest, last, events)
}

private fun JsonObject.text(key: String): String =
    (get(key) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: error("diagnostic string invalid")

/**
 * Accepts only non-negative unquoted numbers that fit in a Long; a quoted "5" or a -1 both fail.
 */
private fun JsonObject.number(key: String): Long =
    (get(key) as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.longOrNull?.takeIf { it >= 0 }
        ?: error("diagnostic counter invalid")

private val RUNTIME_DIAGNOSTIC_CAUSES = setOf(
    "process_started", "process_stopped", "connected", "recovery", "dns_failed", "dns_timeout", "connection_timeout",
    "connection_refused", "connection_reset", "network_unreachable", "certificate_failed", "authentication_failed",
    "route_failed", "config_failed", "unexpected_eof", "fatal", "unclassified",
)
