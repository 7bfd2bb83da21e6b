/*
 * Builds a read-only JSON diagnostics report from the service pipe, using two brokers that share
 * one client. collect reads execution capabilities and the key inventory, then queries managed
 * authority status only when an active key is in the active state. failure emits the same header
 * with ok false and an error object in place of results.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.ManagedProfilesBinding
import app.stop1984.core.ipc.IpcV3ResponseData
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Read-only Windows target diagnostics.
 */
class Phase9TargetDiagnostics(
    private val productVersion: String,
    pipeClient: DesktopVpnServiceV3Client,
) {
    private val targets = DesktopManagedTransitionBroker(pipeClient)
    private val keys = DesktopCredentialKeyBroker(pipeClient)

    init {
        // Whole-string match of three dot-separated digit groups: "1.4.0" passes, while "1.4" or
        // "1.4.0-beta" make construction throw IllegalArgumentException.
        require(productVersion matches Regex("""[0-9]+\.[0-9]+\.[0-9]+"""))
    }

    suspend fun collect(): JsonObject {
        // The capability result must be a DesktopTargetCapabilityEvidence or the cast throws; its
        // request and response are echoed under capability.
        val capability = (requireValue(targets.executionCapabilitiesDiagnostics(), "capabilities") as DesktopTargetCapabilityEvidence)
        val inventory = requireValue(keys.status(), "key_inventory")
        // Only the two inventory variants that carry an active key yield one; any other variant
        // leaves it null.
        val activeKey = when (inventory) {
            is IpcV3ResponseData.CredentialKeyInventory.ActiveOnly -> inventory.activeKey
            is IpcV3ResponseData.CredentialKeyInventory.ActiveAndPending -> inventory.activeKey
            else -> null
        }
        val managedAuthority = when {
            // Authority is not queried without a usable key: a null key gives no_active_key, and a
            // key in any state other than active gives active_key_requires_recovery.
            activeKey == null || activeKey.state != "active" -> buildJsonObject {
                put("state", "not_queried")
                put("reason", if (activeKey == null) "no_active_key" else "active_key_requires_recovery")
            }
            else -> {
                val status = requireValue(targets.status(
                    ManagedProfilesBinding(
                        deviceId = activeKey.deviceId,
                        accountDeviceBindingId = activeKey.accountDeviceBindingId,
                        installationLineageId = activeKey.installationLineageId,
                        installationId = activeKey.installationId,
                        keyId = activeKey.keyId,
                    ),
                ), "authority")
                buildJsonObject {
                    put("state", "queried")
                    put("binding", activeProjection(activeKey))
                    put("status", authorityProjection(status))
                }
            }
        }
        // A successful report still carries error, set to JSON null, matching the error object
        // that failure writes.
        return withFields(header(ok = true),
            "capability" to buildJsonObject {
                put("request", capability.request)
                put("response", capability.response)
            },
            "key_inventory" to inventoryProjection(inventory),
            "authority" to managedAuthority,
            "error" to JsonNull,
        )
    }

    fun failure(failure: DiagnosticsFailure): JsonObject = withFields(
        header(false),
        "error" to buildJsonObject {
            put("stage", failure.stage)
            put("code", failure.code)
            put("retryable", failure.retryable)
        },
    )

    private fun header(ok: Boolean) = buildJsonObject {
        put("schema_version", 1)
        put("kind", "phase9_windows_target_diagnostics")
        put("product_version", productVersion)
        put("ipc_schema_version", 3)
        put("ok", ok)
    }
}
