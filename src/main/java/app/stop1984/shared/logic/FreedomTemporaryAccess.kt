/*
 * Temporary access to one profile plus its traffic counters, which start at zero with no session
 * id.
 */
package app.stop1984.shared.logic

data class FreedomTemporaryAccess(
    val profileUri: String,
    val autoConnectConsumed: Boolean = false,
    val trafficMonth: String = "",
    val trafficUsedBytes: Long = 0L,
    val trafficSessionId: Long? = null,
    val trafficSessionBytes: Long = 0L
)
