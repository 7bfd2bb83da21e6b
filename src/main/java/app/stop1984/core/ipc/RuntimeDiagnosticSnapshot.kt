/*
 * Holds the validated diagnostics window and its ordered events.
 */
package app.stop1984.core.ipc

data class RuntimeDiagnosticSnapshot(
    val instanceId: String,
    val oldestSequence: Long,
    private val lastSequence: Long,
    val events: List<RuntimeDiagnosticEvent>,
)
