/*
 * Holds the account, credential and managed-profile session behind one screen and publishes it as
 * a `StateFlow<FreedomScreenState>`. `createFlow` starts collectors for credential signals and
 * then runs `bootstrap`, so `authService` and `credentialStoreLifecycle` must be assigned before
 * it is called. Credential handlers change the shared mutable fields under `orchestrationMutex`,
 * while `syncProfiles` runs under the separate `targetOnlyOrchestrationMutex`. `syncProfiles`
 * checks the sync authority, calls the server, reconciles and imports the returned profiles, and
 * checks the authority again. Only then does it write the in-memory maps and storage and pick a
 * profile, a handover or temporary access. Every visible change reaches the UI through `update`.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.ImportedSyncedProfile
import app.stop1984.core.account.ManagedProfileImportRejectionCode
import app.stop1984.core.account.ManagedProfileSyncWarning
import app.stop1984.core.account.ManagedProfilesImporter
import app.stop1984.core.account.ProfileCredentialSource
import app.stop1984.core.account.ProfilesSyncRequest
import app.stop1984.core.account.ProfilesSyncResult
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.credential.WindowsTargetOnlySyncAuthority
import app.stop1984.core.credential.WindowsTargetOnlySyncAuthorityResult
import app.stop1984.core.profile.Profile
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomScreenState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pairs a synced server entry with the profile parsed from it, so callers keep both the source
 * metadata and the launchable profile.
 */
data class FreedomProfileChoice(
    val source: SyncedProfile,
    val profile: Profile
)

/**
 * Both maps are keyed by the synced profile URI, the same key `syncProfiles` uses for
 * `managedProfilesByUri` and `managedProfileLabelsByUri`.
 */
internal data class LoadedManagedProfiles(
    val profilesByUri: Map<String, Profile>,
    val labelsByUri: Map<String, String>
)

/**
 * Result of credential-free reconciliation: the profiles to import plus warnings that
 * `syncProfiles` logs only when credential-free profiles are required.
 */
internal data class CredentialFreeProfileReconciliation(
    val profiles: List<SyncedProfile>,
    val warnings: List<ManagedProfileSyncWarning> = emptyList()
)

/**
 * Result of `syncProfiles`: `Applied` after local state was written, `Unbound` when the server
 * reports no binding, `Retry` for conditions worth repeating (network, service, retryable
 * authority rejection, authority change) and `Rejected` for the rest, each carrying a code.
 */
sealed interface FreedomProfilesSyncOutcome {
    data object Applied : FreedomProfilesSyncOutcome
    data object Unbound : FreedomProfilesSyncOutcome
    data class Retry(val code: String) : FreedomProfilesSyncOutcome
    data class Rejected(val code: String) : FreedomProfilesSyncOutcome
}

/**
 * When `targetOnlySyncAuthority` is null, `syncProfiles` skips its authority checks and never
 * requires credential-free profiles. `profileSyncAllowed` is checked first on every sync and can
 * veto it.
 */
class FreedomController(
    private val accountApi: AccountApi,
    private val repository: FreedomRepository,
    private val targetOnlySyncAuthority: WindowsTargetOnlySyncAuthority? = null,
    private val targetOnlyOrchestrationMutex: WindowsTargetOnlyOrchestrationMutex =
        WindowsTargetOnlyOrchestrationMutex(),
    private val profileSyncAllowed: () -> Boolean = { true }
) {
    // Serialises the credential-signal handlers launched in `startCredentialSignalObservers` so
    // that resets and resumes of the session never interleave.
    private val orchestrationMutex = Mutex()
    private val defaultProfilesProvider: DefaultProfilesProvider = DefaultProfilesProvider.None
    // These lateinit services are read by the observers started in `createFlow`. Reading them
    // before assignment throws `UninitializedPropertyAccessException`.
    private lateinit var authService: AuthService
    private lateinit var credentialStoreLifecycle: CredentialStoreLifecycle
    private var targetOnlyAccountCoordinator: WindowsTargetOnlyAccountCoordinator? = null
    private var targetOnlyGeneration: Long = 0L
    private var windowsSync: Boolean = false
    private var accountToken: String? = null
    // Volatile makes a new user id visible to a coroutine that reads it from another thread, such
    // as `syncProfiles`, which holds a different mutex.
    @Volatile
    private var accountUserId: Long? = null
    private var accountEntitled: Boolean = false
    private var temporaryProfile: Profile? = null
    private var temporaryAccess: FreedomTemporaryAccess? = null
    // Managed-profile cache: `managedProfileSources` is the persisted list, which may hold
    // unlaunchable entries, and the two maps cover only launchable profiles. All three are null
    // before a sync and after invalidation.
    private var managedProfileSources: List<SyncedProfile>? = null
    private var managedProfilesByUri: Map<String, Profile>? = null
    private var managedProfileLabelsByUri: Map<String, String>? = null
    private var managedHandover: FreedomManagedHandover? = null
    private var monitoring: Boolean = false
    private var vpnActive: Boolean = false
    private var xrayAvailable: Boolean = true
    private var planCatalog: PlanCatalogPayload? = null
    private var accountKnown: Boolean = false
    // Used as a coalescing guard: `requestCredentialValidation` returns at once while it is held,
    // so a burst of requests does not queue up validations.
    private val credentialValidationMutex = Mutex()
    // With no replay and one extra buffer slot, a single pending signal can wait while the
    // collector is still busy under `orchestrationMutex`.
    private val credentialSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Evaluated once at construction by an immediately invoked lambda. The prefix test ignores
    // case, and a missing `os.name` gives false.
    private val isWindows = ({ System.getProperty("os.name")?.startsWith("Windows", true) == true })()
    // Starts in `Checking` with placeholder texts until `bootstrap` or a signal handler replaces
    // them.
    private var state = MutableStateFlow(
        FreedomScreenState(
            accountState = FreedomAccountState.Checking,
            selectedNodeLabel = "Проверяем доступ",
            statusTitle = "Загружаем профиль",
            statusMessage = "Собираем схему доступа для Stop1984",
            diagnosticsLines = listOf("Проверяем аккаунт и сохранённый доступ"),
            primaryActionTitle = "Продолжить",
            vpnState = FreedomVpnState.Ready,
            needsNotifications = true
        )
    )
    // Returns the flow at once, so collectors first see the initial `Checking` state. The
    // observers are child coroutines of the launched job and are started before `bootstrap` runs,
    // so signals raised during bootstrap are not missed.
    fun createFlow(): StateFlow<FreedomScreenState> {
        scope.launch {
            startCredentialSignalObservers()
            bootstrap()
        }
        return state
    }

    // Four long-lived collectors, one per signal source. All but the validation collector take
    // `orchestrationMutex` before touching account fields.
    private fun CoroutineScope.startCredentialSignalObservers() {
        launch {
            // Validation requests do not take `orchestrationMutex` here;
            // `requestCredentialValidation` coalesces them with its own mutex instead.
            authService.credentialChecksRequested.collect {
                requestCredentialValidation()
            }
        }
        launch {
            authService.credentialInvalidated.collect { diagnostics ->
                orchestrationMutex.withLock {
                    // The token read under the lock is passed as the expected token, so the reset
                    // only applies to the session that was active when the signal was handled.
                    val currentToken = accountToken
                    if (currentToken != null) {
                        resetActiveAccountToSignedOut(currentToken, diagnostics)
                    }
                }
            }
        }
        launch {
            credentialStoreLifecycle.credentialsCleared.collect {
                orchestrationMutex.withLock {
                    resetActiveAccountAfterCredentialClear()
                }
            }
        }
        launch {
            credentialSignal.collect {
                orchestrationMutex.withLock {
                    resumeInvalidatedSessionIfPresent()
                }
            }
        }
    }

    fun getDeviceId(): String =
        repository.deviceId

    // Keeps the in-memory token and the credential store lifecycle in step. Every credential
    // change here goes through both.
    private fun bindCredentialToken(token: String) {
        credentialToken = token
        credentialStoreLifecycle.setCredential(token)
    }

    private fun clearCredentialForInactiveAccount() {
        credentialToken = ""
        credentialStoreLifecycle.clearCredential()
    }

    // Order: remove the persisted account, rebind the credential, clear the stored credential,
    // then tell the account coordinator the session ended.
    private suspend fun clearStoredAccount() {
        repository.saveAccount(null)
        bindCredentialToken("")
        credentialStoreLifecycle.clearStoredCredential()
        targetOnlyAccountCoordinator?.reconciledLoggedOut()
    }

    private fun setWindowsAccountCoordinator(coordinator: WindowsTargetOnlyAccountCoordinator) {
        targetOnlyAccountCoordinator = coordinator
    }

    // The coordinator snapshot and the credential generation are read inside one lock hold, so
    // reconciliation gets a consistent set of four generations. A missing coordinator or snapshot
    // yields a null pair, and nothing further happens.
    private suspend fun requestCredentialValidation() {
        if (credentialValidationMutex.isLocked) return
        val validated = credentialValidationMutex.withLock {
            val coordinator = targetOnlyAccountCoordinator ?: return@withLock null to 0L
            authService.awaitCurrentCredentialChecks()
            val snapshot = coordinator.currentValidationSnapshot() ?: return@withLock null to 0L
            snapshot to credentialStoreLifecycle.generation()
        }
        if (validated.first != null) {
            authService.reconcileWindowsLogin(
                tokenGeneration = validated.first!!.tokenGeneration,
                persistedGeneration = validated.first!!.persistedGeneration,
                orchestrationGeneration = validated.first!!.orchestrationGeneration,
                credentialGeneration = validated.second
            )
            resumeInvalidatedSessionIfPresent()
        }
    }

    // Suspending variant that also notifies the account coordinator. It does nothing when the
    // expected token is no longer active.
    private suspend fun resetActiveAccountToSignedOut(
        expectedToken: String,
        diagnostics: CredentialStoreDiagnostics
    ) {
        if (accountToken != expectedToken) return
        invalidateActiveAccountSession(
            reconciledLoggedOut = true,
            diagnostics = diagnostics
        )
    }

    // Same token guard as above, but the account coordinator is not told that the user logged out.
    private fun resetActiveAccountToAwaitingLogin(
        expectedToken: String,
        diagnostics: CredentialStoreDiagnostics
    ) {
        if (accountToken != expectedToken) return
        invalidateActiveAccountSession(
            reconciledLoggedOut = false,
            diagnostics = diagnostics
        )
    }

    // Acts only when the store reports `Cleared` and a session is still active, so a repeated
    // clear signal does nothing.
    private suspend fun resetActiveAccountAfterCredentialClear() {
        if (credentialStoreLifecycle.state() == CredentialState.Cleared && accountToken != null) {
            invalidateAndDiscardActiveAccount()
        }
    }

    // The session is invalidated before `bootstrap`, so bootstrap starts without a token.
    private suspend fun invalidateAndDiscardActiveAccount() {
        invalidateActiveAccountSession(
            reconciledLoggedOut = true,
            diagnostics = null
        )
        bootstrap()
    }

    // Drops every piece of session state: it stops the authority, clears tracking and the managed
    // caches, clears the credential and acknowledges the clear. It then shows `SignedOut`.
    // Diagnostics, when given, replace the status message and prefix the diagnostic lines.
    private fun invalidateActiveAccountSession(
        reconciledLoggedOut: Boolean,
        diagnostics: CredentialStoreDiagnostics?
    ) {
        targetOnlySyncAuthority?.stop()
        clearProfileTracking()
        monitoring = false
        accountToken = null
        accountUserId = null
        accountEntitled = false
        clearManagedProfilesMemory()
        managedHandover = null
        managedProfileSources = null
        clearCredentialForInactiveAccount()
        credentialStoreLifecycle.acknowledgeCleared()
        if (reconciledLoggedOut) {
            targetOnlyAccountCoordinator?.reconciledLoggedOut()
        }
        update {
            copy(
                accountState = FreedomAccountState.SignedOut,
                selectedNodeLabel = "Вход не выполнен",
                statusTitle = "Нужен вход",
                statusMessage = credentialStoreDiagnosticMessage(diagnostics)
                    ?: "Откройте Stop1984 и войдите в аккаунт",
                diagnosticsLines = listOf(
                    "Сессия очищена локально",
                    "Для продолжения требуется отдельный вход"
                ).runningPrefixedWith(credentialStoreDiagnosticLines(diagnostics)),
                devices = emptyList(),
                devicesLoading = false,
                isBusy = false,
                primaryActionTitle = "Войти в аккаунт",
                vpnState = FreedomVpnState.Ready
            )
        }
    }

    // Runs only while a credential is present. With an active token it only refreshes the UI,
    // showing `Ready` when devices are known and `Syncing` otherwise.
    private suspend fun resumeInvalidatedSessionIfPresent() {
        if (credentialStoreLifecycle.state() != CredentialState.Present) return
        if (accountToken != null) {
            update {
                copy(
                    accountState = when {
                        devices.isNotEmpty() -> FreedomAccountState.Ready
                        else -> FreedomAccountState.Syncing
                    },
                    statusTitle = "Готово",
                    statusMessage = "Свяжите устройство вручную или включите Режим 1984",
                    primaryActionTitle = "Выберите профиль",
                    vpnState = FreedomVpnState.Ready
                )
            }
            return
        }
        // A forced rebinding starts only from `SignedOut`, so it cannot override `Checking` or any
        // other account state.
        if (state.value.accountState != FreedomAccountState.SignedOut) return
        refreshAccountBinding(force = true)
    }

    // Replaces the whole state value with the reducer's copy of the current value. Collectors of
    // `createFlow` receive each new value.
    private fun update(reducer: FreedomScreenState.() -> FreedomScreenState) {
        state.value = state.value.reducer()
    }

    private data class ActiveManagedProfile(
        val source: SyncedProfile,
        val profile: Profile
    )

    private data class ProfilesSyncLocalState(
        val profiles: List<SyncedProfile>,
        val activeUri: String?,
        val temporaryProfile: Profile?,
        val handover: FreedomManagedHandover?
    ) {
        /**
         * True when either an active managed URI or a temporary profile exists to fall back on.
         */
        val hasRecoverableProfile: Boolean
            get() = activeUri != null || temporaryProfile != null
    }

    // All defaults are empty, describing storage with no profiles, no active URI and no handover.
    private data class PersistedProfileSyncState(
        val profiles: List<SyncedProfile> = emptyList(),
        val activeUri: String? = null,
        val handover: FreedomManagedHandover? = null
    )

    // Wraps the profile that a VPN action will use.
    data class PreparedVpnAction(val profile: Profile)
}
