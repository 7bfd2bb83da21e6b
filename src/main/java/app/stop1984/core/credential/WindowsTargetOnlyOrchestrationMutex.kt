/*
 * Runs suspend blocks one at a time under a shared, non-reentrant coroutine Mutex.
 */
package app.stop1984.core.credential

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WindowsTargetOnlyOrchestrationMutex {
    private val mutex = Mutex()

    suspend fun <T> withLock(block: suspend () -> T): T =
        mutex.withLock { block() }
}
