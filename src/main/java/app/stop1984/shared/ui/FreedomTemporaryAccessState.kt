/*
 * Tracks temporary-access flags and traffic used against a quota, which defaults to 300 MiB.
 */
package app.stop1984.shared.ui

data class FreedomTemporaryAccessState(
    val available: Boolean = false,
    val provisioning: Boolean = false,
    val autoConnectConsumed: Boolean = false,
    val trafficUsedBytes: Long = 0L,
    val trafficQuotaBytes: Long = 300L * 1024 * 1024,
) {
    /**
     * Clamped at zero, so usage beyond the quota gives 0 rather than a negative value.
     */
    val trafficRemainingBytes: Long
        get() = (trafficQuotaBytes - trafficUsedBytes).coerceAtLeast(0L)
}
