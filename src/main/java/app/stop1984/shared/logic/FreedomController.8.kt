/*
 * Manages a device's temporary VPN access and mirrors VPN controller state into a single screen
 * state. ensureTemporaryAccess registers the device through the bootstrap API, exchanges that
 * registration for a profile URI, parses and stores the profile, selects it, and can then
 * auto-connect. Every failure ends in the Failed temporary-access state with a message.
 * applyVpnState copies each VPN snapshot into the screen state and decides whether a temporary
 * session is shown. All methods share the private fields and the state snapshot, which is only
 * replaced through update, and nothing is provisioned until the account is known.
 */
package app.stop1984.shared.logic

import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.bootstrap.BootstrapDeviceRequest
import app.stop1984.core.bootstrap.BootstrapRegisterResult
import app.stop1984.core.bootstrap.BootstrapTemporaryResult
import app.stop1984.core.profile.Profile
import app.stop1984.core.vpn.VpnControllerState
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomScreenState

/**
 * One controller serves one device: deviceId goes into every bootstrap request, and all fields
 * below are mutable per-instance state.
 */
class FreedomController(
    private val repository: FreedomRepository,
    private val bootstrapApi: BootstrapApi,
    private val deviceMetadataProvider: DeviceMetadataProvider,
    private val trafficMonthProvider: () -> String,
    private val deviceId: String,
) {
    /**
     * While false, ensureTemporaryAccess returns at once without touching any other state.
     */
    private var accountKnown: Boolean = false
    private var accountEntitled: Boolean = false
    /**
     * Assigned together with temporaryProfile, only after a profile parses; ensureTemporaryAccess
     * takes the reuse path only when both are non-null.
     */
    private var temporaryAccess: FreedomTemporaryAccess? = null
    private var temporaryProfile: Profile? = null
    private var selectedProfileIsTemporary: Boolean = false
    /**
     * Once set, later calls skip provisioning, even when the earlier attempt failed.
     */
    private var lifelineChecked: Boolean = false
    /**
     * These three cache the latest VPN snapshot; each applyVpnState call overwrites them.
     */
    private var lastVpnTrafficAvailable: Boolean = false
    private var lastVpnActiveEngine: String? = null
    private var lastSurfacedVpnError: String? = null
    /**
     * Replaced through update and copy rather than mutated field by field.
     */
    private var state: FreedomScreenState = FreedomScreenState()

    /**
     * Returns early when the account is unknown or owns entitled non-temporary profiles. An
     * existing temporary profile is reselected instead of being fetched again. Otherwise it makes
     * at most one register-then-exchange attempt per instance, and every failed step routes to
     * failTemporaryProvisioning.
     */
    suspend fun ensureTemporaryAccess(autoConnect: Boolean) {
        if (!accountKnown) {
            return
        }
        // An entitled account with its own imported profiles needs no temporary access.
        val hasOwnProfiles =
            accountEntitled && state.importedProfilesCount > 0 && !selectedProfileIsTemporary
        if (hasOwnProfiles) {
            return
        }
        // Reuse path. A false result from the selection helper stops the call before any
        // auto-connect.
        if (temporaryProfile != null && temporaryAccess != null) {
            if (!selectTemporaryAccessForInactiveManagedProfiles()) {
                return
            }
            if (autoConnect) {
                consumeTemporaryAutoConnect()
            }
            return
        }
        if (lifelineChecked) {
            return
        }
        // Set before the first suspending call, so a second call arriving while this one waits on
        // the network returns at the check above.
        lifelineChecked = true
        // Passes true here; every failure path below passes false.
        updateTemporaryState(true)
        val metadata = deviceMetadataProvider.getDeviceMetadata()
        // The same request value is reused for both register and exchange, so both calls see
        // identical device metadata.
        val bootstrapRequest =
            BootstrapDeviceRequest(deviceId, metadata.type, metadata.model, metadata.appVersion)
        // Registration must succeed before the exchange is tried. The Success payload is not used.
        when (val registration = bootstrapApi.register(bootstrapRequest)) {
            is BootstrapRegisterResult.Success -> Unit
            // Each non-success outcome maps to a fixed message and ends the call without
            // attempting the exchange.
            BootstrapRegisterResult.Conflict -> {
                failTemporaryProvisioning(
                    "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0441 \u0434\u0440\u0443\u0433\u0438\u043c \u043a\u043b\u044e\u0447\u043e\u043c",
                )
                return
            }
            BootstrapRegisterResult.InvalidSession -> {
                failTemporaryProvisioning(
                    "\u041a\u043b\u044e\u0447 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043e\u0442\u043a\u043b\u043e\u043d\u0451\u043d",
                )
                return
            }
            BootstrapRegisterResult.RateLimited -> {
                failTemporaryProvisioning(
                    "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438",
                )
                return
            }
            BootstrapRegisterResult.Unreachable -> {
                failTemporaryProvisioning(
                    "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430",
                )
                return
            }
            is BootstrapRegisterResult.Failed -> {
                // The server's message is shown unless it is blank, in which case ifBlank supplies
                // the fixed fallback.
                failTemporaryProvisioning(
                    registration.message.ifBlank {
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e"
                    },
                )
                return
            }
        }
        // Only reached after a successful registration.
        val result = bootstrapApi.exchangeTemporary(bootstrapRequest)
        val success =
            when (result) {
                is BootstrapTemporaryResult.Success -> result
                BootstrapTemporaryResult.NotRegistered -> {
                    failTemporaryProvisioning(
                        "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430",
                    )
                    return
                }
                BootstrapTemporaryResult.InvalidSession -> {
                    failTemporaryProvisioning(
                        "\u041a\u043b\u044e\u0447 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043e\u0442\u043a\u043b\u043e\u043d\u0451\u043d",
                    )
                    return
                }
                BootstrapTemporaryResult.QuotaExceeded -> {
                    failTemporaryProvisioning(
                        "\u041b\u0438\u043c\u0438\u0442 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0433\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u0438\u0441\u0447\u0435\u0440\u043f\u0430\u043d",
                    )
                    return
                }
                BootstrapTemporaryResult.RateLimited -> {
                    failTemporaryProvisioning(
                        "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0433\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u0430",
                    )
                    return
                }
                BootstrapTemporaryResult.Unreachable -> {
                    failTemporaryProvisioning(
                        "\u0412\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                    )
                    return
                }
                is BootstrapTemporaryResult.Failed -> {
                    failTemporaryProvisioning(
                        result.message.ifBlank {
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f"
                        },
                    )
                    return
                }
            }
        // Parsed from the URI alone, with trafficMonth left at its default, before anything is
        // stored. A null result leaves both temporary fields untouched.
        val profile = parseTemporaryProfile(FreedomTemporaryAccess(profileUri = success.profileUri))
        if (profile == null) {
            updateTemporaryState(false)
            // Same outcome as failTemporaryProvisioning, written inline.
            update { state ->
                state.copy(
                    temporaryAccessState = TemporaryAccessState.Failed,
                    message =
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f",
                )
            }
            return
        }
        // The stored record keeps the trimmed month string, so a provider value with a trailing
        // newline is saved without it.
        temporaryAccess =
            FreedomTemporaryAccess(
                profileUri = success.profileUri,
                trafficMonth = trafficMonthProvider().trim(),
            )
        temporaryProfile = profile
        // Persisted only after the profile parsed, so a bad URI is never saved.
        repository.saveTemporaryAccess(temporaryAccess)
        setSelectedProfile(profile, null, true)
        // Passing autoConnect lets the temporary state reflect whether a connect follows.
        updateTemporaryState(autoConnect)
        if (!autoConnect) {
            return
        }
        consumeTemporaryAutoConnect()
    }

    /**
     * Shared end point for provisioning failures: the message replaces any earlier one and the
     * state becomes Failed.
     */
    private fun failTemporaryProvisioning(message: String) {
        updateTemporaryState(false)
        update { state ->
            state.copy(
                temporaryAccessState = TemporaryAccessState.Failed,
                message = message,
            )
        }
    }

    /**
     * Ordinary VPN updates are never treated as provisioning.
     */
    private fun applyVpnState(vpnState: VpnControllerState) {
        applyVpnState(vpnState, false)
    }

    /**
     * Updates the cached VPN fields and records traffic before the screen state is rebuilt from
     * the same snapshot.
     */
    private fun applyVpnState(
        vpnState: VpnControllerState,
        temporaryProvisioning: Boolean,
    ) {
        lastVpnTrafficAvailable = vpnState.trafficAvailable
        lastVpnActiveEngine = vpnState.activeEngine
        recordTemporaryTraffic(vpnState)
        update { state ->
            val connectionState = vpnState.toFreedomConnectionState()
            // Example: disconnected, no error and no temporary access yields a session only when
            // provisioning and prepared are both true; the same snapshot without provisioning
            // yields null.
            val showTemporarySession =
                !vpnState.lastError.isNullOrBlank() ||
                    vpnState.connected ||
                    vpnState.connecting ||
                    (temporaryProvisioning && vpnState.prepared) ||
                    state.connectionState != FreedomConnectionState.Disconnected ||
                    temporaryAccess != null
            state.copy(
                connectionState = connectionState,
                activeRouteInfo = vpnState.activeRouteInfo(),
                temporarySession =
                    if (showTemporarySession) vpnState.toTemporarySession(connectionState) else null,
                temporaryAccessState =
                    when {
                        // Order sets priority: provisioning outranks a VPN error. A connection
                        // clears an earlier Failed state back to Available, and any other case
                        // keeps the previous value.
                        temporaryProvisioning -> TemporaryAccessState.Provisioning
                        !vpnState.lastError.isNullOrBlank() -> TemporaryAccessState.Failed
                        state.temporaryAccessState == TemporaryAccessState.Failed &&
                            vpnState.connected -> TemporaryAccessState.Available
                        else -> state.temporaryAccessState
                    },
            )
        }
        val lastError = vpnState.lastError
        // A blank error is stored as null, so only a real error text is kept.
        lastSurfacedVpnError = if (lastError.isNotBlank()) lastError else null
    }

    /**
     * Overwrites any previous message, including a provisioning failure message.
     */
    fun setMessage(message: String) =
        update { state ->
            state.copy(message = message)
        }

    /**
     * Does nothing unless the account is Loaded. It re-evaluates capabilities at the current
     * instant and writes only when they differ, updating the subscription and capabilities
     * together so the two cannot disagree.
     */
    fun refreshCapabilityAuthority() {
        val account = state.account as? FreedomAccountState.Loaded ?: return
        val evaluated = currentAccountCapabilities(currentCapabilityInstant())
        if (account.capabilities == evaluated) {
            return
        }
        update { state ->
            state.copy(
                account =
                    account.copy(subscription = evaluated.subscriptionState, capabilities = evaluated),
            )
        }
    }
}
