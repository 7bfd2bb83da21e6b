/*
 * Declares the broker calls for installation reset: reading readiness, applying a receipt JSON
 * object, and listing keys. An implementation that does not override inventory reports
 * Unavailable.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

import kotlinx.serialization.json.JsonObject

interface InstallationResetBroker {
  suspend fun readiness(): CredentialBrokerResult<IpcV3ResponseData.CredentialResetReadiness>

  suspend fun apply(
      receipt: JsonObject
  ): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyOperation>

  suspend fun inventory(): CredentialBrokerResult<IpcV3ResponseData.CredentialKeyInventory> =
      CredentialBrokerResult.Unavailable
}
