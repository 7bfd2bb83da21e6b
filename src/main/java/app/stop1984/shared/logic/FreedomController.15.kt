/*
 * Holds the Freedom screen state and turns account results, VPN results and user actions into new
 * versions of it. Every change goes through update, which applies a pure reducer from the
 * companion object to the current state and then hands the result to onStateChanged. Account
 * capabilities come from ClientCapabilityPolicy, fed with a cached AccountSummary, the instant it
 * was observed and a clock supplied by the caller. Temporary access and the last VPN error shown
 * are kept in private fields, and the reducers read them back through the controller they are
 * given.
 */
package app.stop1984.shared.logic

import app.stop1984.core.access.ClientCapabilityPolicy
import app.stop1984.core.access.EffectiveClientCapabilities
import app.stop1984.core.access.LegacyAccountEntitlement
import app.stop1984.core.account.AccountFetchResult
import app.stop1984.core.account.AccountMutationResult
import app.stop1984.core.account.AccountSummary
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomAction
import app.stop1984.shared.ui.FreedomLocation
import app.stop1984.shared.ui.FreedomScreenState
import kotlin.time.Instant

/**
 * nowEpochMilliseconds is the clock for capability checks. onError defaults to a callback that
 * does nothing.
 */
class FreedomController(
    nowEpochMilliseconds: () -> Long,
    private val onError: (String) -> Unit = {},
) {

    // Null means no temporary session. temporaryQuotaExhausted counts that as 0 bytes used, so the
    // quota is never exhausted without a session.
    private var temporaryAccess: FreedomTemporaryAccess? = null
    // applyVpnStateUpdate compares this with the screen's lastError to recognise a VPN error it
    // can clear once the VPN reports none.
    private var lastSurfacedVpnError: String? = null

    // The summary and its observation time are only useful together. currentAccountCapabilities
    // returns unknown capabilities if either one is missing.
    private var cachedAccountSummary: AccountSummary? = null
    private var cachedAccountObservedAt: Instant? = null

    // Only update assigns this, so each new value is also passed to onStateChanged.
    var state: FreedomScreenState = FreedomScreenState()
        private set

    // Called synchronously after every update. Changes made before a listener is attached are not
    // replayed to it.
    var onStateChanged: (FreedomScreenState) -> Unit = {}

    private val capabilityNowEpochMilliseconds: () -> Long = nowEpochMilliseconds

    // The temporary access quota is 300 MiB of traffic.
    private fun temporaryQuotaExhausted(): Boolean =
        (temporaryAccess?.trafficUsedBytes ?: 0L) >= 314_572_800L

    // Re-evaluates the cached summary at the caller's now, not at its observation time. This lets
    // the policy judge time-dependent entitlements, such as subscription expiry, as time moves on.
    private fun currentAccountCapabilities(now: Instant): EffectiveClientCapabilities {
        val summary = cachedAccountSummary ?: return EffectiveClientCapabilities.unknown()
        val observedAt = cachedAccountObservedAt ?: return EffectiveClientCapabilities.unknown()
        return evaluateCapabilities(summary, observedAt, now)
    }

    // Turns the injected clock into an Instant. For example, a clock returning 0 gives the Unix
    // epoch.
    private fun currentCapabilityInstant(): Instant =
        Instant.fromEpochMilliseconds(capabilityNowEpochMilliseconds())

    // Records the text through setMessage and returns the same text as a Message effect for the
    // caller to deliver.
    private fun message(text: String): FreedomControllerEffect {
        setMessage(text)
        return FreedomControllerEffect.Message(text)
    }

    // The reducer always receives the latest state. The listener fires even when the reducer
    // returns an equal copy.
    private fun update(reducer: (FreedomScreenState) -> FreedomScreenState) {
        state = reducer(state)
        onStateChanged(state)
    }

    companion object {
        /**
         * Combines the server's advertised capabilities with a legacy entitlement built from the
         * subscription. An expiry that toInstantOrNull cannot parse is passed as null.
         */
        private fun evaluateCapabilities(
            summary: AccountSummary,
            legacyObservedAt: Instant,
            now: Instant,
        ): EffectiveClientCapabilities = ClientCapabilityPolicy.evaluate(
            advertised = summary.clientCapabilities,
            legacy = LegacyAccountEntitlement(
                isAdmin = summary.isAdmin,
                subscriptionStatus = summary.subscription.status,
                planCode = summary.subscription.planCode,
                observedAtInstant = legacyObservedAt,
                expiresAtInstant = summary.subscription.expiresAt.toInstantOrNull(),
                autoRenew = summary.subscription.autoRenew,
            ),
            now = now,
        )

        /**
         * Only the two counts change. The element type of supported is ignored, and only its size
         * is used.
         */
        private fun applyStoredSnapshot(snapshot: FreedomRepositorySnapshot, supported: List<*>, current: FreedomScreenState): FreedomScreenState = current.copy(
            activeProfileCount = snapshot.managedProfiles.size,
            supportedProfileCount = supported.size,
        )

        /**
         * The caller must pass a SetGeoBypass action. Any other action fails the cast with
         * ClassCastException.
         */
        private fun applyGeoBypass(action: FreedomAction, current: FreedomScreenState): FreedomScreenState = current.copy(
            geoBypassEnabled = (action as FreedomAction.SetGeoBypass).enabled,
        )

        /**
         * The caller must pass a SetKillSwitch action, or the cast throws.
         */
        private fun applyKillSwitch(action: FreedomAction, current: FreedomScreenState): FreedomScreenState = current.copy(
            killSwitchEnabled = (action as FreedomAction.SetKillSwitch).enabled,
        )

        /**
         * Marks the account as loading and leaves every other field as it was.
         */
        private fun markAccountLoading(current: FreedomScreenState): FreedomScreenState = current.copy(
            accountState = FreedomAccountState.Loading,
        )

        private fun applyAccountLoaded(
            result: AccountFetchResult,
            observedAt: Instant,
            current: FreedomScreenState,
        ): FreedomScreenState {
            // The caller must pass a Success result. A Failed result throws here.
            val summary = (result as AccountFetchResult.Success).summary
            // The Loaded arguments are positional, so their order must match
            // FreedomAccountState.Loaded. The profile count comes from the server, and a
            // successful load clears both the key-required flag and any error.
            return current.copy(
                accountState = FreedomAccountState.Loaded(
                    summary.displayName,
                    summary.handle,
                    summary.subscription.status,
                    summary.subscription.planName,
                    summary.isAdmin,
                    summary.freedomScreenEnabled,
                    summary.devices.size,
                    summary.deviceSessionEnrolled,
                    summary.selectedLocation,
                    summary.locations.map { location ->
                        FreedomLocation(location.code, location.label, location.isDefault)
                    },
                    // A fresh fetch is evaluated at the moment it was observed.
                    evaluateCapabilities(summary, observedAt, observedAt),
                ),
                activeProfileCount = summary.profilesCount,
                accountKeyRequired = false,
                lastError = "",
            )
        }

        /**
         * Resets both profile counts to zero, since an unbound device has no account profiles.
         */
        private fun markAccountUnbound(current: FreedomScreenState): FreedomScreenState = current.copy(
            accountState = FreedomAccountState.Unbound,
            activeProfileCount = 0,
            supportedProfileCount = 0,
            accountKeyRequired = false,
            lastError = "",
        )

        /**
         * This is the only reducer that sets accountKeyRequired to true. It writes a fixed message
         * into both the failed account state and lastError.
         */
        private fun markAccountKeyRequired(current: FreedomScreenState): FreedomScreenState = current.copy(
            accountState = FreedomAccountState.Failed("Ключ устройства требует повторного подтверждения"),
            accountKeyRequired = true,
            lastError = "Подтвердите устройство повторно через Telegram",
        )

        /**
         * The caller supplies the capabilities, typically evaluated at the current time. Unlike
         * applyAccountLoaded, this leaves lastError and activeProfileCount untouched.
         */
        private fun applyCachedAccount(
            summary: AccountSummary,
            capabilities: EffectiveClientCapabilities,
            current: FreedomScreenState,
        ): FreedomScreenState = current.copy(
            accountState = FreedomAccountState.Loaded(
                summary.displayName,
                summary.handle,
                summary.subscription.status,
                summary.subscription.planName,
                summary.isAdmin,
                summary.freedomScreenEnabled,
                summary.devices.size,
                summary.deviceSessionEnrolled,
                summary.selectedLocation,
                summary.locations.map { location ->
                    FreedomLocation(location.code, location.label, location.isDefault)
                },
                capabilities,
            ),
            accountKeyRequired = false,
        )

        /**
         * The account state changes without touching lastError, so an earlier message stays
         * visible.
         */
        private fun markAccountUnreachable(current: FreedomScreenState): FreedomScreenState = current.copy(
            accountState = FreedomAccountState.Unreachable,
            accountKeyRequired = false,
        )

        /**
         * The result must be AccountFetchResult.Failed, and its message becomes the account state.
         */
        private fun markAccountFailed(result: AccountFetchResult, current: FreedomScreenState): FreedomScreenState = current.copy(
            accountState = FreedomAccountState.Failed((result as AccountFetchResult.Failed).message),
            accountKeyRequired = false,
        )

        /**
         * Leaves status unchanged, unlike applyTemporaryConnectError, which forces ERROR. The
         * result must be VpnControllerResult.Failed.
         */
        private fun applyTemporaryConnectFailure(
            stopped: VpnControllerResult,
            controller: FreedomController,
            current: FreedomScreenState,
        ): FreedomScreenState = current.copy(
            temporaryAccess = controller.temporaryUiState(provisioning = false),
            lastError = (stopped as VpnControllerResult.Failed).message,
        )

        /**
         * Shows CONNECTING with provisioning on and clears the previous error.
         */
        private fun applyTemporaryConnecting(controller: FreedomController, current: FreedomScreenState): FreedomScreenState = current.copy(
            status = VpnConnectionStatus.CONNECTING,
            temporaryAccess = controller.temporaryUiState(
                provisioning = true,
            ),
            lastError = "",
        )

        /**
         * The result must be VpnControllerResult.Failed. Status becomes ERROR and provisioning is
         * switched off.
         */
        private fun applyTemporaryConnectError(
            result: VpnControllerResult,
            controller: FreedomController,
            current: FreedomScreenState,
        ): FreedomScreenState = current.copy(
            status = VpnConnectionStatus.ERROR,
            temporaryAccess = controller.temporaryUiState(provisioning = false),
            lastError = (result as VpnControllerResult.Failed).message,
        )

        /**
         * Sets a fixed error and leaves the account state as it was.
         */
        private fun logoutMissingCredentials(current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = "Нет user_id/token для logout",
        )

        /**
         * Like markAccountUnbound, but accountKeyRequired keeps its current value.
         */
        private fun logoutUnbound(current: FreedomScreenState): FreedomScreenState = current.copy(
            accountState = FreedomAccountState.Unbound,
            activeProfileCount = 0,
            supportedProfileCount = 0,
            lastError = "",
        )

        private fun logoutUnavailable(current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = "Logout недоступен",
        )

        /**
         * The result must be AccountMutationResult.Failed.
         */
        private fun logoutFailed(result: AccountMutationResult, current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = (result as AccountMutationResult.Failed).message,
        )

        private fun primaryToggleQuotaExhausted(current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = "Лимит временного доступа исчерпан",
        )

        /**
         * If shouldStop is true, the status becomes DISCONNECTING; if false, it becomes
         * CONNECTING.
         */
        private fun primaryTogglePending(shouldStop: Boolean, current: FreedomScreenState): FreedomScreenState = current.copy(
            status = if (shouldStop) VpnConnectionStatus.DISCONNECTING else VpnConnectionStatus.CONNECTING,
            lastError = "",
        )

        /**
         * The result must be VpnControllerResult.Failed, and its message becomes lastError.
         */
        private fun primaryToggleFailed(result: VpnControllerResult, current: FreedomScreenState): FreedomScreenState = current.copy(
            status = VpnConnectionStatus.ERROR,
            lastError = (result as VpnControllerResult.Failed).message,
        )

        private fun retryHandoverFailed(current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = "Не удалось восстановить данные переключения",
        )

        private fun temporaryProfileRejected(current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = "Временный профиль отклонён",
        )

        /**
         * Has the same effect as withMessage: only lastError is replaced.
         */
        private fun withTemporaryFailure(message: String, current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = message,
        )

        /**
         * A non-blank VPN error always wins. Otherwise, a lastError equal to lastSurfacedVpnError
         * is cleared, and any other error is kept. For example, if the VPN reports "",
         * lastSurfacedVpnError is "X" and the current lastError is "X", the result is "". If the
         * current lastError is "Y" instead, "Y" stays. A whitespace-only VPN error counts as none.
         */
        private fun applyVpnStateUpdate(vpnState: VpnControllerState, controller: FreedomController, temporaryProvisioning: Boolean, current: FreedomScreenState): FreedomScreenState {
            // A VPN error that was surfaced earlier is cleared once the VPN reports none.
            val lastError = when {
                vpnState.lastError.isNotBlank() -> vpnState.lastError
                controller.lastSurfacedVpnError != null &&
                    current.lastError == controller.lastSurfacedVpnError ->
                    ""
                else -> current.lastError
            }

            return current.copy(
                status = vpnState.status,
                temporaryAccess = controller.temporaryUiState(
                    provisioning = temporaryProvisioning,
                ),
                lastError = lastError,
            )
        }

        private fun withMessage(message: String, current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = message,
        )

        /**
         * Replaces only the capabilities inside the given Loaded state. All other account fields
         * stay as they are in loaded.
         */
        private fun applyCapabilityAuthority(
            loaded: FreedomAccountState.Loaded,
            evaluated: EffectiveClientCapabilities,
            current: FreedomScreenState,
        ): FreedomScreenState = current.copy(
            accountState = loaded.copy(
                capabilities = evaluated,
            ),
        )

        /**
         * Clears the error and changes nothing else.
         */
        private fun clearLastError(current: FreedomScreenState): FreedomScreenState = current.copy(
            lastError = "",
        )
    }
}
