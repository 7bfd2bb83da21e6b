/*
 * Holds a plugin transport's contract identity. Construction fails unless both IDs match their
 * patterns and both versions lie from 1 up to, but not including, 2^53.
 */
package app.stop1984.core.credential

data class TargetOnlyPluginDescriptorContract(
    val transportId: String,
    val contractVersion: Long,
    val specContractId: String,
    val specContractVersion: Long,
) {
    init {
        require(EXECUTION_NODE_ID.matches(transportId))
        require(contractVersion >= 1 && contractVersion < 9_007_199_254_740_992L)
        require(EXECUTION_CONTRACT_ID.matches(specContractId))
        require(specContractVersion >= 1 && specContractVersion < 9_007_199_254_740_992L)
    }
}
