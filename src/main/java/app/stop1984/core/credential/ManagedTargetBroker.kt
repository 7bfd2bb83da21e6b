/*
 * Extends the status query with online acceptance, rollback acceptance, an idle check and
 * connection, each keyed by a binding and most checked against an expected source authority
 * digest.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.ManagedTargetAuthorityResult

import kotlinx.serialization.json.JsonObject

interface ManagedTargetBroker : ManagedTargetAuthorityBroker {
    suspend fun acceptOnline(
        binding: ManagedProfilesBinding,
        operation: String,
        accountSubject: String?,
        expectedSourceAuthorityDigest: String,
        context: TargetOnlyProfilesRequestContext,
        responseJcs: String,
    ): CredentialBrokerResult<ManagedTargetAuthorityResult>

    /**
     * Default returns Unavailable without doing any work, so implementations that do not override
     * it report every rollback acceptance as Unavailable.
     */
    suspend fun acceptRollback(
        binding: ManagedProfilesBinding,
        authority: TargetOnlyRollbackAuthority,
        expectedSourceAuthorityDigest: String,
        receipt: JsonObject,
    ): CredentialBrokerResult<ManagedTargetAuthorityResult> = CredentialBrokerResult.Unavailable

    /**
     * Default answers false, so callers see rollback as not idle unless an implementation
     * overrides it.
     */
    suspend fun rollbackIdle(): Boolean = false

    suspend fun connect(
        binding: ManagedProfilesBinding,
        expectedSourceAuthorityDigest: String,
        profileId: String,
        localPolicy: JsonObject,
    ): CredentialBrokerResult<IpcV3ResponseData.ManagedTargetConnection>
}
