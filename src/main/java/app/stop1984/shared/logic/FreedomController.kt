/*
 * Private controller helpers: lenient timestamp parsing, a status check, and overflow-clamped
 * addition.
 */
package app.stop1984.shared.logic

import app.stop1984.core.vpn.VpnConnectionStatus
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
private fun String.toInstantOrNull(): Instant? =
    takeIf { it.isNotBlank() }?.let { value ->
        runCatching { Instant.parse(value) }.getOrNull()
    }

private fun VpnConnectionStatus.isActiveOrError(): Boolean =
    this == VpnConnectionStatus.CONNECTED ||
        this == VpnConnectionStatus.CONNECTING ||
        this == VpnConnectionStatus.DISCONNECTING ||
        this == VpnConnectionStatus.ERROR

// Adds two values, clamping to Long.MAX_VALUE when a positive right operand would overflow.
private fun saturatingAdd(left: Long, right: Long): Long {
    // Example: left = Long.MAX_VALUE - 1 and right = 5 gives Long.MAX_VALUE instead of wrapping to
    // a negative value.
    if (right > 0L && left > Long.MAX_VALUE - right) {
        return Long.MAX_VALUE
    }
    return left + right
}
