/*
 * Pairs the last delivery result with the earliest time trigger may call the coordinator again.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.WindowsTargetOnlyDeliveryResult
import kotlin.time.Instant

internal data class DesktopPhase9TargetOnlySnapshot(
    val result: WindowsTargetOnlyDeliveryResult =
        WindowsTargetOnlyDeliveryResult.Dormant,
    val nextAttemptAt: Instant? = null,
)
