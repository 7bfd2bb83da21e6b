/*
 * Turns screen actions into state changes and one-shot UI effects, and keeps the account view in
 * step with the server. handle sends each FreedomAction to a private step or to update, and
 * returns a FreedomControllerEffect that stays None unless the UI must navigate or show a message.
 * refreshAccount fetches the account using the device id and the stored user id and token. It then
 * maps each AccountFetchResult onto the cached summary, the accountKnown and accountEntitled
 * flags, the saved session and the screen state. Only the Unreachable branch reads the cached
 * summary back.
 */
package app.stop1984.shared.logic

import app.stop1984.core.access.CapabilityAuthority
import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.AccountFetchResult
import app.stop1984.core.account.AccountRequest
import app.stop1984.core.account.AccountSummary
import app.stop1984.shared.ui.FreedomAction
import app.stop1984.shared.ui.FreedomScreenState
import app.stop1984.shared.ui.canOpenRoom101
import kotlin.time.Instant

internal class FreedomController(
    private val repository: FreedomRepository,
    private val accountApi: AccountApi,
) {
    /**
     * Read once at construction and sent unchanged with every account request.
     */
    private val deviceId = repository.deviceId()
    /**
     * Seeded from the repository. refreshAccount replaces it only when the server reports a
     * positive id.
     */
    @Volatile
    private var accountUserId: Long? = repository.accountUserId()
    /**
     * Read once at construction and never reassigned here, so saveSession always writes back this
     * same token.
     */
    private var accountToken: String? = repository.accountSessionToken()
    /**
     * accountKnown becomes true after Success or Unbound and false after InvalidSession.
     * Unreachable and Failed leave it, and accountEntitled, as they were.
     */
    private var accountKnown = false
    private var accountEntitled = false
    /**
     * The summary and its observation time are set together on Success and cleared together on
     * Unbound, InvalidSession and Failed. Unreachable only reads them.
     */
    private var cachedAccountSummary: AccountSummary? = null
    private var cachedAccountObservedAt: Instant? = null
    private var state = FreedomScreenState()

    suspend fun handle(action: FreedomAction): FreedomControllerEffect = when (action) {
        FreedomAction.PrimaryToggle -> {
            primaryToggle()
            FreedomControllerEffect.None
        }
        FreedomAction.Refresh -> {
            // Both calls are suspending and run in sequence, so refreshVpn starts only after the
            // account refresh has finished.
            refreshAccount()
            refreshVpn()
            FreedomControllerEffect.None
        }
        FreedomAction.OpenSettings -> message("Настройки будут подключены следующим UI-слайсом")
        FreedomAction.OpenRoom101 -> {
            // Runs before the canOpenRoom101 check, so the check reads the state as it stands
            // after this call.
            refreshCapabilityAuthority()
            if (state.account.canOpenRoom101) {
                FreedomControllerEffect.OpenRoom101
            } else {
                message("Комната 101 доступна только Pro и Admin")
            }
        }
        FreedomAction.StartDeviceLink -> startDeviceLink()
        FreedomAction.OpenTemporaryTelegram -> openTemporaryTelegram()
        FreedomAction.SyncProfiles -> {
            syncProfiles()
            FreedomControllerEffect.None
        }
        FreedomAction.Logout -> {
            logout()
            FreedomControllerEffect.None
        }
        is FreedomAction.SetLocation -> throw NullPointerException()
        is FreedomAction.SetGeoBypass -> {
            // Changes only screen state. No effect is returned.
            update { copy(geoBypassEnabled = action.enabled) }
            FreedomControllerEffect.None
        }
        is FreedomAction.SetSplitTunnel -> FreedomControllerEffect.None
        is FreedomAction.SetSplitTunnelMode -> FreedomControllerEffect.None
        FreedomAction.OpenSplitTunnelSettings -> FreedomControllerEffect.None
        is FreedomAction.SetKillSwitch -> {
            update { copy(killSwitchEnabled = action.enabled) }
            FreedomControllerEffect.None
        }
    }

    suspend fun refreshAccount(syncProfilesAfterSuccess: Boolean = true, provisionTemporaryForUnbound: Boolean = true) {
            // Set before the network call. Every result branch below sets it back to false.
            update { copy(accountLoading = true) }
            when (
                val result = accountApi.fetchAccount(
                    AccountRequest(
                        deviceId = deviceId,
                        telegramUserId = accountUserId,
                        sessionToken = accountToken,
                    ),
                )
            ) {
                is AccountFetchResult.Success -> {
                    val freshSummary = result.summary
                    val observedAt = currentCapabilityInstant()
                    cachedAccountSummary = freshSummary
                    cachedAccountObservedAt = observedAt
                    accountKnown = true
                    // Any one of the three grants entitlement. For example, a non-admin, non-VIP
                    // summary with status "ACTIVE" still counts, because the comparison ignores
                    // case.
                    accountEntitled = freshSummary.isAdmin ||
                        freshSummary.subscription.isVip ||
                        freshSummary.subscription.status.equals("active", ignoreCase = true)
                    // Keep the known user id when the server reports none.
                    accountUserId = freshSummary.telegramUserId
                        .takeIf { it > 0 }
                        ?: accountUserId
                    repository.saveSession(
                        FreedomAccountSession(
                            telegramUserId = accountUserId,
                            sessionToken = accountToken,
                        ),
                    )
                    // The same observedAt instant is passed as both the legacy time and "now", so
                    // capabilities are judged as freshly observed. verifiedBillingObservedAt is
                    // stamped with that instant too.
                    update {
                        copy(
                            accountSummary = result.summary,
                            capabilitySnapshot = evaluateCapabilities(
                                summary = result.summary,
                                legacyObservedAt = observedAt,
                                now = observedAt,
                            ),
                            verifiedBillingObservedAt = observedAt,
                            accountLoading = false,
                            actionMessage = null,
                        )
                    }
                    // Profile sync is optional. Temporary access is then always ensured with
                    // auto-connect, after the state update above.
                    if (syncProfilesAfterSuccess) syncProfiles()
                    ensureTemporaryAccess(autoConnect = true)
                }
                AccountFetchResult.Unbound -> {
                    cachedAccountSummary = null
                    cachedAccountObservedAt = null
                    accountKnown = true
                    accountEntitled = false
                    // Unbound drops both the in-memory cache and the stored account. Temporary
                    // access follows unless the caller passes false.
                    clearStoredAccount()
                    update {
                        copy(
                            accountSummary = null,
                            capabilitySnapshot = null,
                            verifiedBillingObservedAt = null,
                            accountLoading = false,
                            actionMessage = null,
                        )
                    }
                    if (provisionTemporaryForUnbound) {
                        ensureTemporaryAccess(autoConnect = true)
                    }
                }
                AccountFetchResult.InvalidSession -> {
                    cachedAccountSummary = null
                    cachedAccountObservedAt = null
                    // Unlike Unbound, the account is treated as not known, the stored account is
                    // left in place and no temporary access is provisioned.
                    accountKnown = false
                    accountEntitled = false
                    update {
                        copy(
                            accountSummary = null,
                            capabilitySnapshot = null,
                            verifiedBillingObservedAt = null,
                            accountLoading = false,
                            actionMessage = null,
                        )
                    }
                }
                AccountFetchResult.Unreachable -> {
                    // Reuse the cached summary only while its capabilities can still be verified.
                    val cachedSummary = cachedAccountSummary
                    val observedAt = cachedAccountObservedAt
                    // The cache is re-evaluated against the current time rather than its
                    // observation time. A result with UNKNOWN authority counts the same as having
                    // no cache.
                    val cachedCapabilities = if (cachedSummary == null || observedAt == null) {
                        null
                    } else {
                        evaluateCapabilities(
                            summary = cachedSummary,
                            legacyObservedAt = observedAt,
                            now = currentCapabilityInstant(),
                        ).takeUnless { it.authority == CapabilityAuthority.UNKNOWN }
                    }
                    // The cached branch leaves verifiedBillingObservedAt at its previous value,
                    // while the fallback clears it. Both branches show the same retry message.
                    if (cachedSummary != null && cachedCapabilities != null) {
                        update {
                            copy(
                                accountSummary = cachedSummary,
                                capabilitySnapshot = cachedCapabilities,
                                accountLoading = false,
                                actionMessage = "Сервер временно недоступен. Настройки не загрузились; можно повторить попытку.",
                            )
                        }
                    } else {
                        update {
                            copy(
                                accountSummary = null,
                                capabilitySnapshot = null,
                                verifiedBillingObservedAt = null,
                                accountLoading = false,
                                actionMessage = "Сервер временно недоступен. Настройки не загрузились; можно повторить попытку.",
                            )
                        }
                    }
                }
                is AccountFetchResult.Failed -> {
                    // Clearing the cache here means a later Unreachable result falls back to the
                    // empty state. The server's own message is shown as the action message.
                    cachedAccountSummary = null
                    cachedAccountObservedAt = null
                    update {
                        copy(
                            accountLoading = false,
                            accountSummary = null,
                            capabilitySnapshot = null,
                            verifiedBillingObservedAt = null,
                            actionMessage = result.message,
                        )
                    }
                }
            }
    }

}
