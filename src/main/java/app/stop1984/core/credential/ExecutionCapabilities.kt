/*
 * Holds execution limits and per-variant contracts, and turns them into a JSON capability object.
 * The init block rejects any instance whose sizes, ids or versions fall outside fixed bounds, so
 * toJsonObject only sees checked data. Serializing folds every variant's contracts into three
 * lists, each pair listed once in a stable order.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

data class ExecutionCapabilities(
    val platform: String,
    val maxProfilesBundleBytes: Int,
    val maxLocalPolicyBytes: Int,
    val variants: Map<String, ExecutionVariantContract>,
) {
    init {
        require(platform in EXECUTION_PLATFORMS)
        // Bundle limit is 65536 to 786432 bytes, inclusive at both ends.
        require(maxProfilesBundleBytes in 64 * 1024..768 * 1024)
        require(maxLocalPolicyBytes in 4 * 1024..128 * 1024)
        // Between 1 and 64 variants are allowed.
        require(variants.isNotEmpty() && variants.size <= 64)
        variants.forEach { (id, variant) ->
            require(id == variant.variantId && EXECUTION_VARIANT_ID.matches(id))
            require(variant.transport in TRANSPORTS)
            // Versions run from 1 up to 2^53 minus 1, so they stay exact as JSON numbers read as
            // doubles.
            require(GRAPH_ID.matches(variant.graphId) && variant.graphVersion in 1 until 9_007_199_254_740_992L)
            // distinct uses data-class equality, so only fully identical nodes count as
            // duplicates; two nodes sharing a nodeId with different transports still pass.
            require(variant.nodes.isNotEmpty() && variant.nodes.size <= 8 && variant.nodes.distinct().size == variant.nodes.size)
            variant.nodes.forEach {
                require(EXECUTION_NODE_ID.matches(it.nodeId))
                require(EXECUTION_CONTRACT_ID.matches(it.transportId))
                require(it.contractVersion in 1 until 9_007_199_254_740_992L)
            }
            require(variant.credentialContractIds.isNotEmpty() && variant.credentialContractIds.all(EXECUTION_CONTRACT_ID::matches))
            require(variant.credentialContractVersion in 1 until 9_007_199_254_740_992L)
        }
    }

    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("schema_version", 1)
        put("platform", platform)
        put("max_profiles_bundle_bytes", maxProfilesBundleBytes)
        put("max_local_policy_bytes", maxLocalPolicyBytes)
        putJsonArray("graph_contracts") {
            // If two variants both use graph ("g", 2), one entry is written; sorting by id then
            // version makes output independent of map order.
            variants.values.map { it.graphId to it.graphVersion }.distinct().sortedWith(compareBy({ it.first }, { it.second }))
                .forEach { (id, version) -> add(buildJsonObject { put("graph_id", id); put("graph_version", version) }) }
        }
        putJsonArray("transport_contracts") {
            variants.values.flatMap { it.nodes }.map { it.transportId to it.contractVersion }.distinct()
                .sortedWith(compareBy({ it.first }, { it.second }))
                .forEach { (id, version) -> add(buildJsonObject { put("transport_id", id); put("contract_version", version) }) }
        }
        putJsonArray("credential_contracts") {
            // Every credential id in a variant takes that variant's single
            // credentialContractVersion.
            variants.values.flatMap { v -> v.credentialContractIds.map { it to v.credentialContractVersion } }.distinct()
                .sortedWith(compareBy({ it.first }, { it.second }))
                .forEach { (id, version) -> add(buildJsonObject { put("credential_contract_id", id); put("contract_version", version) }) }
        }
    }
}
