/*
 * Drives a device's onboarding to a ready state by choosing a stage from two sources: pairing
 * results and a snapshot of account, temporary-access and VPN state read through
 * freedomStateProvider. Public entry points call PairingCoordinator or the injected suspend
 * callbacks. They then pass the outcome through applyPairingState or reconcileFreedomState. Every
 * stage change ends in updateFromFreedom and update, which replace state and notify
 * onStateChanged. The completion flag, any pairing in flight and the temporary-access choice are
 * written to FreedomRepository. The fields completed and temporaryAccessRequested stay false until
 * loadStoredState reads them back.
 */
package app.stop1984.shared.logic

import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.bootstrap.BootstrapDeviceRequest
import app.stop1984.core.pairing.PairingCoordinator
import app.stop1984.core.pairing.PairingFlowState
import app.stop1984.core.pairing.PairingPresentation
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomManagedHandoverStatus
import app.stop1984.shared.ui.FreedomScreenState

class OnboardingController(
    private val bootstrapApi: BootstrapApi,
    private val repository: FreedomRepository,
    private val deviceId: String,
    private val deviceMetadataProvider: DeviceMetadataProvider,
    private val freedomStateProvider: () -> FreedomScreenState,
    private val prepareTemporaryAccess: suspend () -> Unit,
    private val refreshAccount: suspend () -> Unit,
    private val retryManagedHandover: suspend () -> Unit,
) {
    /**
     * Holds the pairing in flight. Its restore, start, refresh and cancel calls each return a
     * PairingFlowState, which applyPairingState turns into a stage.
     */
    private val pairingCoordinator = PairingCoordinator(bootstrapApi)
    /**
     * True only when onboarding was finished and a credential exists. While true,
     * reconcileFreedomState reports READY unless device-session recovery or an Unbound account
     * resets it.
     */
    private var completed = false
    /**
     * Mirrors state.temporaryAccessRequested and is saved with every pairing snapshot. For an
     * Unbound account it decides between AUTHORIZATION_CHOICE and temporary readiness.
     */
    private var temporaryAccessRequested = false
    /**
     * Counts Retryable pairing results in a row, capped at 3. Pending, Approved and clearPairing
     * reset it to 0, and backoffSeconds uses it as the doubling exponent.
     */
    private var consecutivePollFailures = 0

    var state: OnboardingState = OnboardingState()
        private set
    var onStateChanged: (OnboardingState) -> Unit = {}

    /**
     * Shows FAILED with a fixed message and writes nothing to the repository. Cancel stays
     * unavailable because updateFromFreedom defaults cancelAvailable to false.
     */
    fun reportStorageUnavailable() {
        updateFromFreedom(
            OnboardingStage.FAILED,
            "Не удалось расшифровать локальные данные. Переустановите приложение или обратитесь в поддержку.",
        )
    }

    suspend fun loadStoredState() {
        val snapshot = repository.load()
        val stored = snapshot.onboarding
        temporaryAccessRequested = stored.temporaryAccessRequested
        update { it.copy(temporaryAccessRequested = temporaryAccessRequested) }
        // A stored session counts as a credential if it has a userId or a non-blank token.
        val hasCredential = snapshot.session.userId != null ||
            !snapshot.session.token.isNullOrBlank()
        completed = stored.completed && hasCredential
        // A completed flag with no credential is also cleared on disk, so a later load does not
        // trust it again.
        if (stored.completed && !hasCredential) {
            repository.saveOnboarding(stored.copy(completed = false))
        }
        // Even a valid completion falls through to pairing or reconciliation while device-session
        // recovery is required.
        if (completed && !freedomStateProvider().deviceSessionRecoveryRequired) {
            update { it.copy(stage = OnboardingStage.READY, pairing = null, message = "") }
            return
        }

        val pairing = stored.pairing
        // With no stored pairing, the stage comes from the current account state. Otherwise the
        // coordinator resumes the stored pairing and its result sets the stage.
        if (pairing == null) {
            reconcileFreedomState()
        } else {
            applyPairingState(pairingCoordinator.restore(deviceId, pairing))
        }
    }

    /**
     * The temporary-access choice is set first. After prepareTemporaryAccess returns,
     * reconcileFreedomState then routes an Unbound account to temporary readiness instead of
     * AUTHORIZATION_CHOICE.
     */
    suspend fun prepare() {
        setTemporaryAccessRequested(true)
        updateFromFreedom(OnboardingStage.PREPARING, "", cancelAvailable = true)
        prepareTemporaryAccess()
        reconcileFreedomState()
    }

    suspend fun startPairing() = startPairingWithTemporary(showQrInitially = false)

    suspend fun startPairingWithTemporary(showQrInitially: Boolean) {
        setTemporaryAccessRequested(true)
        startPairing(
            prepareTemporaryIfMissing = true,
            showQrInitially = showQrInitially,
        )
    }

    /**
     * Pairing without temporary access. When none is available, the device is registered directly
     * with the bootstrap API instead of being provisioned.
     */
    suspend fun startPairingDirect(showQrInitially: Boolean) {
        setTemporaryAccessRequested(false)
        startPairing(
            prepareTemporaryIfMissing = false,
            showQrInitially = showQrInitially,
        )
    }

    private suspend fun startPairing(
        prepareTemporaryIfMissing: Boolean,
        showQrInitially: Boolean,
    ) {
        update { it.copy(showQrInitially = showQrInitially) }
        // An existing pairing is polled again rather than creating a second request.
        if (state.pairing != null) {
            refreshPairing()
            return
        }
        val freedomState = freedomStateProvider()
        // Provisioning or registration is skipped when temporary access already exists or
        // device-session recovery is needed. The flow then goes straight to creating the pairing
        // request.
        if (
            !freedomState.temporaryAccess.available &&
            !freedomState.deviceSessionRecoveryRequired
        ) {
            if (prepareTemporaryIfMissing) {
                prepare()
            } else {
                updateFromFreedom(OnboardingStage.PREPARING, "Регистрирую устройство")
                bootstrapApi.register(deviceRequest())
            }
        }
        updateFromFreedom(OnboardingStage.PREPARING, "Создаю запрос на привязку")
        applyPairingState(pairingCoordinator.start(deviceRequest()))
    }

    suspend fun refreshPairing() {
        applyPairingState(pairingCoordinator.refresh())
    }

    suspend fun cancelPairing() {
        applyPairingState(pairingCoordinator.cancel())
    }

    /**
     * Outside pairing, cancel wipes the whole stored onboarding snapshot. It also forgets
     * completion and the temporary-access choice before recomputing the stage.
     */
    suspend fun cancel() {
        if (state.pairing != null) {
            cancelPairing()
            return
        }
        completed = false
        setTemporaryAccessRequested(false)
        repository.saveOnboarding(FreedomOnboardingSnapshot())
        reconcileFreedomState()
    }

    /**
     * Checks run in order: a failed handover is retried first, then an active pairing is polled
     * again, and only otherwise is temporary access prepared again.
     */
    suspend fun retry() {
        if (state.stage == OnboardingStage.HANDOVER_FAILED) {
            retryManagedHandover()
            reconcileFreedomState()
            return
        }
        if (state.pairing != null) {
            refreshPairing()
            return
        }
        prepare()
    }

    /**
     * Completion is accepted only for a loaded account whose device session is enrolled; otherwise
     * nothing changes. The saved snapshot drops any pairing and the temporary-access flag.
     */
    suspend fun continueWithCurrentAccess() {
        val account = freedomStateProvider().account as? FreedomAccountState.Loaded
            ?: return
        if (!account.deviceSessionEnrolled) return
        completed = true
        repository.saveOnboarding(
            FreedomOnboardingSnapshot(completed = true),
        )
        updateFromFreedom(OnboardingStage.READY, "")
    }

    /**
     * On focus, a pending pairing is polled. Otherwise the account is refreshed before the stage
     * is recomputed from it.
     */
    suspend fun reconcileOnFocus() {
        if (state.pairing != null) {
            refreshPairing()
        } else {
            refreshAccount()
            reconcileFreedomState()
        }
    }

    /**
     * Picks a stage in priority order: active pairing, then device-session recovery, then
     * completion, then the account variant.
     */
    fun reconcileFreedomState() {
        // While pairing is pending, the stage, message and pairing are kept. Only the snapshot
        // fields, such as VPN status and remaining traffic, are refreshed.
        if (state.stage == OnboardingStage.PAIRING_PENDING && state.pairing != null) {
            updateFromFreedom(
                OnboardingStage.PAIRING_PENDING,
                state.message,
                pairing = state.pairing,
                pollAfterSeconds = state.pollAfterSeconds,
            )
            return
        }
        val freedom = freedomStateProvider()
        if (freedom.deviceSessionRecoveryRequired) {
            completed = false
            updateFromFreedom(
                OnboardingStage.DEVICE_SESSION_RECOVERY,
                freedom.lastError.ifBlank { "Подтвердите устройство повторно" },
            )
            return
        }
        // An Unbound account cancels an earlier completion, so the when below decides the stage.
        if (freedom.account == FreedomAccountState.Unbound) completed = false
        if (completed) {
            updateFromFreedom(OnboardingStage.READY, "")
            return
        }
        when (val account = freedom.account) {
            is FreedomAccountState.Loaded -> when {
                !account.deviceSessionEnrolled -> {
                    updateFromFreedom(
                        OnboardingStage.FAILED,
                        "Устройство ожидает подтверждения",
                    )
                }
                // Non-admins need a subscription status of active or vip, compared ignoring case.
                // For example, "VIP" passes, while "expired" leads to
                // ACCOUNT_BOUND_NO_ENTITLEMENT.
                !account.isAdmin &&
                    !account.subscriptionStatus.equals("active", true) &&
                    !account.subscriptionStatus.equals("vip", true) -> {
                    updateFromFreedom(OnboardingStage.ACCOUNT_BOUND_NO_ENTITLEMENT, "")
                }
                freedom.managedHandoverStatus == FreedomManagedHandoverStatus.FAILED -> {
                    updateFromFreedom(
                        OnboardingStage.HANDOVER_FAILED,
                        freedom.lastError.ifBlank {
                            "Не удалось переключиться на постоянное подключение"
                        },
                    )
                }
                // Any handover status other than NONE and FAILED means the switch is still in
                // progress.
                freedom.managedHandoverStatus != FreedomManagedHandoverStatus.NONE -> {
                    updateFromFreedom(OnboardingStage.SWITCHING_TO_MANAGED, "")
                }
                // A bound, entitled account reaches READY only with at least one imported profile.
                // With zero profiles the stage stays SYNCING_MANAGED.
                freedom.importedProfilesCount > 0 -> {
                    updateFromFreedom(OnboardingStage.READY, "")
                }
                else -> {
                    updateFromFreedom(OnboardingStage.SYNCING_MANAGED, "")
                }
            }
            FreedomAccountState.Unreachable -> when {
                freedom.temporaryAccess.available ->
                    updateTemporaryReadiness(freedom)
                else -> {
                    updateFromFreedom(
                        OnboardingStage.OFFLINE,
                        "Сервер временно недоступен",
                        cancelAvailable = true,
                    )
                }
            }
            is FreedomAccountState.Failed -> when {
                freedom.temporaryAccess.available -> updateTemporaryReadiness(freedom)
                else -> updateFromFreedom(
                    OnboardingStage.FAILED,
                    account.message,
                    cancelAvailable = true,
                )
            }
            FreedomAccountState.Loading -> updateFromFreedom(OnboardingStage.PREPARING, "")
            FreedomAccountState.Unbound -> when {
                // An Unbound account without a temporary-access request is asked to choose how to
                // sign in.
                !temporaryAccessRequested ->
                    updateFromFreedom(
                        OnboardingStage.AUTHORIZATION_CHOICE,
                        freedom.lastError,
                    )
                else -> updateTemporaryReadiness(freedom)
            }
        }
    }

    /**
     * Each pairing result is both saved and shown. Pending and Retryable save the pairing so that
     * loadStoredState can restore it after a restart.
     */
    private suspend fun applyPairingState(pairingState: PairingFlowState) {
        when (pairingState) {
            PairingFlowState.Idle -> reconcileFreedomState()
            is PairingFlowState.Pending -> {
                consecutivePollFailures = 0
                repository.saveOnboarding(
                    FreedomOnboardingSnapshot(
                        pairing = pairingState.pairing,
                        temporaryAccessRequested = temporaryAccessRequested,
                    ),
                )
                // The server's poll interval is clamped to 1..30; for example, 0 becomes 1 and 60
                // becomes 30.
                updateFromFreedom(
                    OnboardingStage.PAIRING_PENDING,
                    "",
                    pairing = pairingState.pairing,
                    pollAfterSeconds = pairingState.pairing.pollAfterSeconds.coerceIn(1, 30),
                )
            }
            is PairingFlowState.Retryable -> {
                // The counter is raised before backoffSeconds reads it, so the first failure
                // already doubles the interval.
                consecutivePollFailures = (consecutivePollFailures + 1).coerceAtMost(3)
                val pairing = pairingState.pairing
                if (pairing != null) {
                    repository.saveOnboarding(
                        FreedomOnboardingSnapshot(
                            pairing = pairing,
                            temporaryAccessRequested = temporaryAccessRequested,
                        ),
                    )
                }
                // With no pairing, the stage drops to OFFLINE and cancel is offered. With a
                // pairing, the pending stage and its presentation stay on screen.
                val noUsablePairing = pairingState.pairing == null
                updateFromFreedom(
                    if (noUsablePairing) OnboardingStage.OFFLINE
                    else OnboardingStage.PAIRING_PENDING,
                    "Связь прервалась, повторяю проверку",
                    pairing = pairing,
                    pollAfterSeconds = backoffSeconds(pairing?.pollAfterSeconds),
                    cancelAvailable = noUsablePairing,
                )
            }
            is PairingFlowState.Approved -> {
                consecutivePollFailures = 0
                // The account is refreshed first so the enrolment check reads fresh data. The
                // stored snapshot is cleared only once the device session is enrolled.
                refreshAccount()
                val account = freedomStateProvider().account
                if (account is FreedomAccountState.Loaded && account.deviceSessionEnrolled) {
                    temporaryAccessRequested = false
                    repository.saveOnboarding(FreedomOnboardingSnapshot())
                }
                // This call clears state.pairing. That lets the reconcile call below skip its
                // pending-pairing branch and replace SYNCING_MANAGED with the account-derived
                // stage.
                updateFromFreedom(
                    OnboardingStage.SYNCING_MANAGED,
                    "Привязка подтверждена",
                )
                reconcileFreedomState()
            }
            is PairingFlowState.Denied -> {
                clearPairing()
                updateFromFreedom(OnboardingStage.PAIRING_DENIED, "Привязка отклонена")
            }
            is PairingFlowState.Cancelled -> {
                clearPairing()
                reconcileFreedomState()
            }
            is PairingFlowState.Expired -> {
                clearPairing()
                updateFromFreedom(OnboardingStage.PAIRING_EXPIRED, "Код привязки истёк")
            }
            is PairingFlowState.Failed -> updateFromFreedom(
                OnboardingStage.FAILED,
                userFacingPairingFailure(pairingState.message),
                pairing = state.pairing,
                cancelAvailable = state.pairing == null,
            )
        }
    }

    /**
     * Keeps the temporary-access choice on disk while dropping the pairing, and clears the pairing
     * from state. Callers then set the stage.
     */
    private suspend fun clearPairing() {
        consecutivePollFailures = 0
        repository.saveOnboarding(
            FreedomOnboardingSnapshot(
                temporaryAccessRequested = temporaryAccessRequested,
            ),
        )
        update { it.copy(pairing = null) }
    }

    private fun setTemporaryAccessRequested(requested: Boolean) {
        temporaryAccessRequested = requested
        update { it.copy(temporaryAccessRequested = requested) }
    }

    /**
     * The stage is PREPARING while provisioning or connecting, TEMP_READY only when access is
     * available and CONNECTED, and FAILED otherwise. Cancel is offered in every stage except
     * TEMP_READY.
     */
    private fun updateTemporaryReadiness(freedom: FreedomScreenState) {
        val stage = when {
            freedom.temporaryAccess.provisioning -> OnboardingStage.PREPARING
            freedom.temporaryAccess.available -> when (freedom.connectionStatus) {
                VpnConnectionStatus.CONNECTED -> OnboardingStage.TEMP_READY
                VpnConnectionStatus.CONNECTING -> OnboardingStage.PREPARING
                else -> OnboardingStage.FAILED
            }
            else -> OnboardingStage.FAILED
        }
        // A non-blank lastError is shown first. Otherwise only FAILED gets a default message.
        updateFromFreedom(
            stage,
            freedom.lastError.ifBlank {
                when (stage) {
                    OnboardingStage.FAILED -> "Временное подключение не запущено"
                    else -> ""
                }
            },
            cancelAvailable = stage != OnboardingStage.TEMP_READY,
        )
    }

    /**
     * All stage changes pass through here. The snapshot is read again, so the availability, VPN
     * flag and remaining traffic are always current. pairing defaults to null, so any call without
     * it clears the shown pairing.
     */
    private fun updateFromFreedom(
        stage: OnboardingStage,
        message: String,
        pairing: PairingPresentation? = null,
        pollAfterSeconds: Int = pairing?.pollAfterSeconds ?: 3,
        cancelAvailable: Boolean = false,
    ) {
        val freedom = freedomStateProvider()
        update {
            it.copy(
                stage = stage,
                pairing = pairing,
                temporaryAccessAvailable = freedom.temporaryAccess.available,
                temporaryConnected = freedom.connectionStatus == VpnConnectionStatus.CONNECTED,
                trafficRemainingBytes = freedom.temporaryAccess.trafficRemainingBytes,
                pollAfterSeconds = pollAfterSeconds.coerceIn(1, 30),
                message = message,
                cancelAvailable = cancelAvailable,
            )
        }
    }

    private fun deviceRequest(): BootstrapDeviceRequest {
        val metadata = deviceMetadataProvider.deviceMetadata
        return BootstrapDeviceRequest(
            deviceId = deviceId,
            deviceType = metadata.type,
            deviceModel = metadata.model,
            appVersion = metadata.appVersion,
        )
    }

    /**
     * Takes the server interval (3 if absent), clamps it to 1..30, multiplies it by 2 to the power
     * of the failure count, then caps it at 30. Example: 5 after two failures gives 5*4 = 20;
     * after three, 5*8 = 40 is capped to 30.
     */
    private fun backoffSeconds(serverSeconds: Int?): Int {
        val base = (serverSeconds ?: 3).coerceIn(1, 30)
        val multiplier = 1 shl consecutivePollFailures.coerceAtMost(3)
        return (base * multiplier).coerceAtMost(30)
    }

    /**
     * Known server failure strings map to fixed texts. Unknown ones pass through unchanged, and a
     * blank one gets a default.
     */
    private fun userFacingPairingFailure(message: String): String =
        when (message) {
            "device session rejected" -> "Ключ устройства отклонён"
            "pairing not found" -> "Запрос привязки не найден"
            "provisional device not registered" -> "Временная регистрация устройства потеряна"
            else -> message.ifBlank { "Не удалось выполнить привязку" }
        }

    /**
     * Applies the reducer to the current state and always notifies the listener, even when nothing
     * changed.
     */
    private fun update(reducer: (OnboardingState) -> OnboardingState) {
        state = reducer(state)
        onStateChanged(state)
    }
}
