package app.stop1984.core.ipc

/**
 * Records one runtime diagnostic event, where exitCode may be null.
 */
data class RuntimeDiagnosticEvent(
    val sequence: Long,
    val unixTime: Long,
    val engine: String,
    val phase: String,
    val causes: List<String>,
    val exitCode: Int?,
)
