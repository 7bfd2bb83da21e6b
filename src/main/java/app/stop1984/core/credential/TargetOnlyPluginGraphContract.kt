/*
 * Holds a graph's ID, version and execution variant. Construction rejects IDs that do not match
 * their patterns and versions outside 1 to 2^53 minus 1.
 */
package app.stop1984.core.credential

data class TargetOnlyPluginGraphContract(
    val graphId: String,
    val graphVersion: Long,
    val executionVariantId: String,
) {
    init {
        require(GRAPH_ID.matches(graphId))
        require(graphVersion >= 1 && graphVersion < 9_007_199_254_740_992L)
        require(EXECUTION_VARIANT_ID.matches(executionVariantId))
    }
}
