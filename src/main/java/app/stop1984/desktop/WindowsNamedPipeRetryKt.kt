/*
 * Retries open every retryIntervalMillis while it throws FileNotFoundException, rethrowing once
 * timeoutMillis has passed. Other exceptions escape at once, and a zero timeout allows one
 * attempt.
 */
@file:JvmName("WindowsNamedPipeRetryKt")

package app.stop1984.desktop

import java.io.FileNotFoundException

internal fun <T : Any> openNamedPipeWithRetry(
    timeoutMillis: Long = 3_000,
    retryIntervalMillis: Long = 25,
    nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    pause: (Long) -> Unit = Thread::sleep,
    open: () -> T,
): T {
    require(timeoutMillis >= 0) { "timeoutMillis must be non-negative" }
    require(retryIntervalMillis > 0) { "retryIntervalMillis must be positive" }
    // The default clock is monotonic, so wall-clock changes can't stretch or shorten the wait.
    val deadline = nowMillis() + timeoutMillis
    while (true) {
        try {
            return open()
        } catch (error: FileNotFoundException) {
            if (nowMillis() >= deadline) {
                throw error
            }
            pause(retryIntervalMillis)
        }
    }
}
