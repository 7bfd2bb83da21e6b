/*
 * Wraps another AccountApi so each of its four calls runs on the IO dispatcher, which keeps any
 * blocking work in the delegate off the caller's dispatcher. Results and exceptions pass through
 * unchanged.
 */
package app.stop1984.desktop

import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.AccountDeviceRequest
import app.stop1984.core.account.AccountFetchResult
import app.stop1984.core.account.AccountMutationResult
import app.stop1984.core.account.AccountRequest
import app.stop1984.core.account.DeviceLinkStartRequest
import app.stop1984.core.account.DeviceLinkStartResult
import app.stop1984.core.account.ProfilesSyncRequest
import app.stop1984.core.account.ProfilesSyncResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The wrapper holds no state beyond the delegate.
 */
internal class IoAccountApi(
    private val delegate: AccountApi
) : AccountApi {
    /**
     * withContext suspends the caller until the delegate returns, so each call still completes
     * before the caller continues, and cancelling the caller cancels the IO block.
     */
    override suspend fun fetchAccount(request: AccountRequest): AccountFetchResult =
        withContext(Dispatchers.IO) {
            delegate.fetchAccount(request)
        }

    override suspend fun syncProfiles(request: ProfilesSyncRequest): ProfilesSyncResult =
        withContext(Dispatchers.IO) {
            delegate.syncProfiles(request)
        }

    override suspend fun startDeviceLink(request: DeviceLinkStartRequest): DeviceLinkStartResult =
        withContext(Dispatchers.IO) {
            delegate.startDeviceLink(request)
        }

    override suspend fun logout(request: AccountDeviceRequest): AccountMutationResult =
        withContext(Dispatchers.IO) {
            delegate.logout(request)
        }
}
