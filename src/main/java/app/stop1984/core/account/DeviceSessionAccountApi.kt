/*
 * Wraps another AccountApi so that every call first gets device session credentials from the
 * provider and then forwards the request with its device-session version and token overwritten by
 * them; the user token stays. If getting the credentials throws, the call returns that operation's
 * Failed result and the delegate is never reached.
 */
package app.stop1984.core.account

class DeviceSessionAccountApi(
    private val delegate: AccountApi,
    private val provider: DeviceSessionProvider,
) : AccountApi {
    /**
     * Any version or token already set on the incoming request is replaced, not merged.
     */
    override suspend fun fetchAccount(
        request: AccountRequest,
    ): AccountFetchResult = withSession(
        AccountFetchResult.Failed("device session unavailable"),
    ) { session ->
        delegate.fetchAccount(
            request.copy(
                deviceSessionVersion = session.version,
                deviceSessionToken = session.token,
            ),
        )
    }

    override suspend fun syncProfiles(
        request: ProfilesSyncRequest,
    ): ProfilesSyncResult = withSession(
        ProfilesSyncResult.Failed("device session unavailable"),
    ) { session ->
        delegate.syncProfiles(
            request.copy(
                deviceSessionVersion = session.version,
                deviceSessionToken = session.token,
            ),
        )
    }

    override suspend fun startDeviceLink(
        request: DeviceLinkStartRequest,
    ): DeviceLinkStartResult = withSession(
        DeviceLinkStartResult.Failed("device session unavailable"),
    ) { session ->
        delegate.startDeviceLink(
            request.copy(
                deviceSessionVersion = session.version,
                deviceSessionToken = session.token,
            ),
        )
    }

    override suspend fun logout(request: AccountDeviceRequest): AccountMutationResult =
        withSession(AccountMutationResult.Failed("device session unavailable")) { session ->
            delegate.logout(
                request.copy(
                    deviceSessionVersion = session.version,
                    deviceSessionToken = session.token,
                ),
            )
        }

    /**
     * Credentials are fetched again on every call, so a change in the provider takes effect on the
     * next request. Only the credentials lookup is caught; exceptions thrown by the delegate
     * inside call reach the caller.
     */
    private suspend fun <T> withSession(
        unavailable: T,
        call: suspend (DeviceSessionCredentials) -> T,
    ): T {
        val session = runCatching { provider.getCredentials() }.getOrElse { return unavailable }
        return call(session)
    }
}
