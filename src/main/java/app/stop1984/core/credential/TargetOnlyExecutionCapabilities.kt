/*
 * Holds the fixed set of execution capabilities for a target-only credential flow and converts it
 * to and from JSON. The constructor checks every value, so any instance, whether built directly or
 * parsed, carries exactly the accepted schema, platform, byte limits and envelope versions. It
 * also guarantees non-empty, ordered and duplicate-free contract lists. fromJsonObject reads each
 * field through strict accessors and then calls the constructor. toJsonObject writes back the same
 * snake_case keys that fromJsonObject demands.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class TargetOnlyExecutionCapabilities(
    val schemaVersion: Int,
    val platform: String,
    val maxProfilesBundleBytes: Int,
    val maxLocalPolicyBytes: Int,
    val credentialTargetEnvelopeVersion: Int,
    val credentialTargetOnly: Boolean,
    val pluginGraphEnvelopeVersion: Int,
    val pluginGraphContracts: List<TargetOnlyPluginGraphContract>,
    val pluginDescriptorContracts: List<TargetOnlyPluginDescriptorContract>,
) {
    /**
     * Each require throws IllegalArgumentException on a mismatch, so construction with any other
     * schema version, platform, limit or envelope version fails instead of producing a partly
     * valid object.
     */
    init {
        require(schemaVersion == 2)
        require(platform == "windows")
        require(maxProfilesBundleBytes == 786432)
        require(maxLocalPolicyBytes == 131072)
        require(
            credentialTargetEnvelopeVersion ==
                2,
        )
        require(credentialTargetOnly)
        require(
            pluginGraphEnvelopeVersion ==
                1,
        )
        // Graph contracts are capped at 128 and descriptor contracts at 64, and an empty list is
        // rejected; these are the same bounds fromJsonObject passes to strictArray.
        require(pluginGraphContracts.size in 1..128)
        require(pluginDescriptorContracts.size in 1..64)
        // The lists must already be in the order set by the comparators; nothing re-sorts them, so
        // an out-of-order list fails here rather than being fixed.
        require(pluginGraphContracts == pluginGraphContracts.sortedWith(GRAPH_CONTRACT_ORDER))
        require(pluginDescriptorContracts == pluginDescriptorContracts.sortedWith(DESCRIPTOR_CONTRACT_ORDER))
        require(pluginGraphContracts.distinct() == pluginGraphContracts)
        require(pluginDescriptorContracts.distinct() == pluginDescriptorContracts)
        // No two graph contracts may share an execution variant id: graphs a and b that both name
        // variant v give one distinct id for two contracts, so construction fails even though the
        // contracts themselves differ.
        require(pluginGraphContracts.map {
            it.executionVariantId
        }.distinct().size == pluginGraphContracts.size)
        // Descriptors are keyed by transport id together with contract version, so one transport
        // may appear at versions 1 and 2, but two entries for transport t at version 1 with
        // different spec contracts are rejected.
        require(pluginDescriptorContracts.map {
            it.transportId to it.contractVersion
        }.distinct().size == pluginDescriptorContracts.size)
    }

    /**
     * Writes the fields in declaration order and the contract lists in their stored order, which
     * the constructor has already checked matches the comparator order.
     */
    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("schema_version", schemaVersion)
        put("platform", platform)
        put("max_profiles_bundle_bytes", maxProfilesBundleBytes)
        put("max_local_policy_bytes", maxLocalPolicyBytes)
        put(
            "credential_target_envelope_version",
            credentialTargetEnvelopeVersion,
        )
        put("credential_target_only", credentialTargetOnly)
        put(
            "plugin_graph_envelope_version",
            pluginGraphEnvelopeVersion,
        )
        // Each graph contract becomes an object with exactly the three keys that fromJsonObject
        // requires for it.
        put("plugin_graph_contracts", buildJsonArray {
            pluginGraphContracts.forEach { contract ->
                add(buildJsonObject {
                    put("graph_id", contract.graphId)
                    put("graph_version", contract.graphVersion)
                    put(
                        "execution_variant_id",
                        contract.executionVariantId,
                    )
                })
            }
        })
        put("plugin_descriptor_contracts", buildJsonArray {
            pluginDescriptorContracts.forEach { contract ->
                add(buildJsonObject {
                    put("transport_id", contract.transportId)
                    put(
                        "contract_version",
                        contract.contractVersion,
                    )
                    put(
                        "spec_contract_id",
                        contract.specContractId,
                    )
                    put(
                        "spec_contract_version",
                        contract.specContractVersion,
                    )
                })
            }
        })
    }

    companion object {
        /**
         * A list entry that is not an object fails during parsing with IllegalStateException from
         * error; values that parse but are not supported are rejected afterwards by the
         * constructor's require checks.
         */
        fun fromJsonObject(value: JsonObject): TargetOnlyExecutionCapabilities {
            value.requireExactKeys(
                "schema_version",
                "platform",
                "max_profiles_bundle_bytes",
                "max_local_policy_bytes",
                "credential_target_envelope_version",
                "credential_target_only",
                "plugin_graph_envelope_version",
                "plugin_graph_contracts",
                "plugin_descriptor_contracts",
            )
            // Both contract lists are parsed before the scalar fields, so a malformed contract is
            // reported ahead of an unsupported schema version or platform.
            val graphContracts = value.strictArray(
                "plugin_graph_contracts",
                1,
                128,
            ).map { graphValue ->
                val graph = graphValue as? JsonObject
                    ?: error("target-only graph contract is invalid")
                graph.requireExactKeys(
                    "graph_id",
                    "graph_version",
                    "execution_variant_id",
                )
                TargetOnlyPluginGraphContract(
                    graphId = graph.strictPattern(
                        "graph_id",
                        GRAPH_ID,
                    ),
                    graphVersion = graph.strictSafeVersion("graph_version"),
                    executionVariantId = graph.strictPattern(
                        "execution_variant_id",
                        EXECUTION_VARIANT_ID,
                    ),
                )
            }
            // Descriptor entries are checked for exactly the four keys that toJsonObject writes
            // for each one.
            val descriptorContracts = value.strictArray(
                "plugin_descriptor_contracts",
                1,
                64,
            ).map { descriptorValue ->
                val descriptor = descriptorValue as? JsonObject
                    ?: error("target-only descriptor contract is invalid")
                descriptor.requireExactKeys(
                    "transport_id",
                    "contract_version",
                    "spec_contract_id",
                    "spec_contract_version",
                )
                TargetOnlyPluginDescriptorContract(
                    transportId = descriptor.strictPattern(
                        "transport_id",
                        EXECUTION_NODE_ID,
                    ),
                    contractVersion = descriptor.strictSafeVersion(
                        "contract_version",
                    ),
                    specContractId = descriptor.strictPattern(
                        "spec_contract_id",
                        EXECUTION_CONTRACT_ID,
                    ),
                    specContractVersion =
                        descriptor.strictSafeVersion(
                            "spec_contract_version",
                        ),
                )
            }
            // Duplicate or unordered contracts get through parsing and are caught only by the
            // constructor's checks.
            return TargetOnlyExecutionCapabilities(
                schemaVersion = value.strictInt("schema_version"),
                platform = value.strictString("platform"),
                maxProfilesBundleBytes =
                    value.strictInt("max_profiles_bundle_bytes"),
                maxLocalPolicyBytes =
                    value.strictInt("max_local_policy_bytes"),
                credentialTargetEnvelopeVersion =
                    value.strictInt("credential_target_envelope_version"),
                credentialTargetOnly =
                    value.strictBoolean("credential_target_only"),
                pluginGraphEnvelopeVersion =
                    value.strictInt("plugin_graph_envelope_version"),
                pluginGraphContracts = graphContracts,
                pluginDescriptorContracts = descriptorContracts,
            )
        }
    }
}
