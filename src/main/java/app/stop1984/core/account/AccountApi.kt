/*
 * Declares the suspending account backend calls, each reporting its outcome through a dedicated
 * result type.
 */
package app.stop1984.core.account

interface AccountApi {
    suspend fun fetchAccount(request: AccountRequest): AccountFetchResult

    suspend fun syncProfiles(request: ProfilesSyncRequest): ProfilesSyncResult

    suspend fun startDeviceLink(request: DeviceLinkStartRequest): DeviceLinkStartResult

    suspend fun logout(request: AccountDeviceRequest): AccountMutationResult
}
