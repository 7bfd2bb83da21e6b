/*
 * Holds one node of a variant, which ExecutionCapabilities checks.
 */
package app.stop1984.core.credential

data class ExecutionTransportNodeContract(
    val nodeId: String,
    val transportId: String,
    val contractVersion: Long,
)
