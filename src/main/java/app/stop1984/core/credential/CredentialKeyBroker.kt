/*
 * Contract for the key-holding side of credential enrollment, where every call suspends and wraps
 * its IPC response data in a CredentialBrokerResult. It reports the key inventory, begins a
 * pending key for a device, and refreshes that pending key's capability by handle. It then turns a
 * challenge into a proof and a receipt into a final key operation.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

import kotlinx.serialization.json.JsonObject

interface CredentialKeyBroker {
    suspend fun status(): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyInventory>

    suspend fun resetReadiness(): CredentialBrokerResult<IpcV3ResponseData.CredentialResetReadiness>

    suspend fun resetInstallation(receipt: JsonObject): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyOperation>

    suspend fun beginEnrollment(
        deviceId: String,
        enrollmentHandoffId: String,
    ): CredentialBrokerResult<IpcV3ResponseData.PendingCredentialKey>

    suspend fun refreshEnrollmentCapability(
        deviceId: String,
        pendingKeyHandle: String,
        enrollmentHandoffId: String,
    ): CredentialBrokerResult<IpcV3ResponseData.PendingCredentialKey>

    suspend fun completeProof(
        profileKeyset: JsonObject,
        challenge: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyProof>

    suspend fun finalize(
        profileKeyset: JsonObject,
        receipt: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyOperation>
}
