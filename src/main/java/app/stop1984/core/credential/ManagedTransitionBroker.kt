/*
 * Two suspending broker calls: connecting a managed connection from a bundle and local policy, and
 * finalizing a rollback from a profile keyset and receipt.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

import kotlinx.serialization.json.JsonObject

interface ManagedTransitionBroker {
    suspend fun connectManaged(
        connectionId: String,
        bundle: JsonObject,
        localPolicy: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.Status>

    suspend fun finalizeRollback(
        profileKeyset: JsonObject,
        rollbackReceipt: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.ManagedDeliveryOperation>
}
