/*
 * Immutable description of one execution variant: transport, graph nodes and credential contract
 * ids, with versions.
 */
package app.stop1984.core.credential

data class ExecutionVariantContract(
    val variantId: String,
    val transport: String,
    val graphId: String,
    val graphVersion: Long = 1L,
    val nodes: List<ExecutionTransportNodeContract>,
    val credentialContractIds: Set<String>,
    val credentialContractVersion: Long = 1L
)
