/*
 * Adds a single suspending status query for a managed-profiles binding, returned inside the broker
 * result wrapper.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

interface ManagedTargetAuthorityBroker {
    suspend fun status(binding: ManagedProfilesBinding): CredentialBrokerResult<IpcV3ResponseData.ManagedTargetAuthorityStatus>
}
