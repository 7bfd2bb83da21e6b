/*
 * Execution capabilities the Windows client advertises in profiles v2 requests: one variant per
 * supported transport, named "windows.<transport>", each with a single outbound node. A bundle's
 * manifests must name one of these variants. The limits equal TargetOnlyExecutionCapabilities'.
 */
package app.stop1984.core.credential

internal object DesktopExecutionCapabilitiesProvider : ExecutionCapabilitiesProvider {
    private val capabilities = ExecutionCapabilities(
        platform = "windows",
        maxProfilesBundleBytes = 768 * 1024,
        maxLocalPolicyBytes = 128 * 1024,
        variants = TRANSPORTS.associate { transport ->
            "windows.$transport" to ExecutionVariantContract(
                variantId = "windows.$transport",
                transport = transport,
                // "tgr_" and 22 base64url characters: the transport name padded with zeros.
                graphId = "tgr_" + transport.replace('_', '-').padEnd(22, '0'),
                nodes = listOf(ExecutionTransportNodeContract("outbound", transport, 1)),
                credentialContractIds = setOf("$transport.credential"),
            )
        },
    )

    override fun current(): ExecutionCapabilities = capabilities
}
