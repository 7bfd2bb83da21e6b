/*
 * The freedom screen's controller, joined from its pieces, followed by private controller helpers:
 * lenient timestamp parsing, a status check, and overflow-clamped addition.
 */
package app.stop1984.shared.logic

import app.stop1984.core.access.CapabilityAuthority
import app.stop1984.core.access.ClientCapabilityPolicy
import app.stop1984.core.access.EffectiveClientCapabilities
import app.stop1984.core.access.LegacyAccountEntitlement
import app.stop1984.core.access.ProfileAccessPolicy
import app.stop1984.core.access.ProfileCapabilities
import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.AccountDeviceRequest
import app.stop1984.core.account.AccountFetchResult
import app.stop1984.core.account.AccountMutationResult
import app.stop1984.core.account.AccountRequest
import app.stop1984.core.account.AccountSummary
import app.stop1984.core.account.DeviceLinkStartRequest
import app.stop1984.core.account.DeviceLinkStartResult
import app.stop1984.core.account.ImportedSyncedProfile
import app.stop1984.core.account.ManagedProfileImportRejectionCode
import app.stop1984.core.account.ManagedProfileSyncWarning
import app.stop1984.core.account.ManagedProfilesImporter
import app.stop1984.core.account.ProfileCredentialSource
import app.stop1984.core.account.ProfilesSyncRequest
import app.stop1984.core.account.ProfilesSyncResult
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.bootstrap.BootstrapDeviceRequest
import app.stop1984.core.bootstrap.BootstrapRegisterResult
import app.stop1984.core.bootstrap.BootstrapTemporaryResult
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.credential.WindowsTargetOnlySyncAuthority
import app.stop1984.core.credential.WindowsTargetOnlySyncAuthorityResult
import app.stop1984.core.credential.WindowsTargetOnlySyncSnapshot
import app.stop1984.core.device.DeviceIdProvider
import app.stop1984.core.profile.DeviceBindingCheck
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.ProfileCodec
import app.stop1984.core.profile.ProfileParseResult
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.profile.checkDeviceBinding
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState
import app.stop1984.shared.stopshield.StopShieldSubject
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomAction
import app.stop1984.shared.ui.FreedomLocation
import app.stop1984.shared.ui.FreedomManagedHandoverStatus
import app.stop1984.shared.ui.FreedomScreenState
import app.stop1984.shared.ui.FreedomTemporaryAccessState
import app.stop1984.shared.ui.canOpenRoom101
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/*
 * Holds the account session, the selected profile and the managed profiles for the freedom screen,
 * and turns them into read-only views for the UI. Session values come from the constructor. The
 * managed profile maps are keyed by URI and labelled by a separate map, and routing overrides are
 * looked up by label. The getters compute the remaining traffic for temporary access, the origin
 * of the selected profile, its shield subject, and per-profile routing settings. Routing settings
 * are checked through ProfileAccessPolicy against the current account capabilities. State changes
 * reach the UI through the listener assigned to onStateChanged.
 */
class FreedomController(
    private val accountApi: AccountApi,
    private val bootstrapApi: BootstrapApi,
    private val vpnController: VpnController,
    private val deviceIdProvider: DeviceIdProvider,
    private val deviceMetadataProvider: DeviceMetadataProvider,
    private val repository: FreedomRepository,
    private val telegramBotUrl: String,
    private val currentMonth: () -> String,
    accountSession: FreedomAccountSession,
    initialManualProfile: Profile?,
    private val isManagedProfileSupported: (Profile) -> Boolean,
    private val managedProfilePreflight: (Profile) -> String?,
    private val capabilityNowEpochMilliseconds: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val targetAuthorityBroker: WindowsTargetOnlySyncAuthority?,
    private val managedTargetOrchestrationMutex: WindowsTargetOnlyOrchestrationMutex,
    private val targetOnlySyncLogger: (String) -> Unit = {},
    private val allowsManagedTargetConnection: () -> Boolean,
) {
    // Only accountUserId is volatile, so a read from another thread sees its latest write; the
    // other fields have no such guarantee.
    @Volatile
    private var accountUserId: Long? = accountSession.userId
    private var accountToken: String? = accountSession.token
    private var accountKnown = false
    private var accountEntitled = false
    private var temporaryProvisioningAttempted = false
    private var selectedProfileUri: String? = null
    private var selectedManagedProfileLabel: String? = null
    private var selectedProfileIsTemporary: Boolean = false
    private var temporaryAccess: FreedomTemporaryAccess? = null
    private var temporaryProfile: Profile? = null
    private var managedProfileSources: List<SyncedProfile> = emptyList()
    private var managedProfilesByUri: Map<String, Profile> = emptyMap()
    private var managedProfileLabelsByUri: Map<String, String> = emptyMap()
    private var profileRoutingOverrides: Map<String, ProfileRoutingOverride> = emptyMap()
    private var managedHandover: FreedomManagedHandover? = null
    private var temporaryUsageDirty = false
    private var lastVpnTrafficAvailable = true
    private var lastVpnActiveEngine: String = ""
    private var lastSurfacedVpnError: String? = null
    private var cachedAccountSummary: AccountSummary? = null
    private var cachedAccountObservedAt: Instant? = null

    // The device id is read once, at construction, and never refreshed.
    val deviceId: String = deviceIdProvider.getDeviceId()

    var selectedProfile: Profile? = initialManualProfile
        private set

    // With no initial profile, the name is empty and the transport falls back to "naive".
    // Only update assigns this, so each new value is also passed to onStateChanged.
    var state: FreedomScreenState = FreedomScreenState(
        activeProfileLabel = initialManualProfile?.name.orEmpty(),
        transportLabel = initialManualProfile?.tunnelType?.value ?: "naive",
    )
        private set

    // Called synchronously after every update. Changes made before a listener is attached are not
    // replayed to it.
    var onStateChanged: (FreedomScreenState) -> Unit = {}

    // A null, zero or negative user id all yield null, so user id 0 gives no scope.
    val managedAccountScopeId: Long?
        get() = accountUserId?.takeIf { it > 0 }

    // Temporary access is capped at 300 MiB of traffic.
    val selectedTrafficLimitBytes: Long?
        get() = if (selectedProfileIsTemporary) {
            // Missing temporary access counts as zero bytes used, which gives the full cap. With
            // 104857600 bytes used, 209715200 remain. Usage past the cap clamps to 0 rather than
            // going negative.
            maxOf(314572800L - (temporaryAccess?.trafficUsedBytes ?: 0L), 0L)
        } else {
            // Non-temporary profiles have no traffic cap.
            null
        }

    val selectedProfileOrigin: ProfileOrigin?
        get() = when {
            // The checks run in order, so a temporary profile reports TEMPORARY even if a managed
            // URI is also set. A selected profile with no URI counts as user-local.
            selectedProfile == null -> null
            selectedProfileIsTemporary -> ProfileOrigin.TEMPORARY
            selectedProfileUri != null -> ProfileOrigin.STOP1984_MANAGED
            else -> ProfileOrigin.USER_LOCAL
        }

    val selectedProfileLabel: String?
        get() = selectedManagedProfileLabel

    // Overrides are keyed by label, not URI, so profiles that share a label also share an
    // override.
    val selectedProfileRoutingOverride: ProfileRoutingOverride?
        get() = selectedManagedProfileLabel?.let(profileRoutingOverrides::get)

    // Origin is null only when no profile is selected, so the subject exists whenever a profile is
    // selected.
    val selectedStopShieldSubject: StopShieldSubject?
        get() = selectedProfile?.let { profile ->
            selectedProfileOrigin?.let { origin ->
                StopShieldSubject(
                    profile = profile,
                    origin = origin,
                    managedLabel = selectedManagedProfileLabel,
                )
            }
        }

    val managedProfileRoutingSettings: List<ManagedProfileRoutingSettings>
        get() {
            // Counts how many managed URIs map to each label; identityConflict uses this count.
            val labelCounts = managedProfileLabelsByUri.values.groupingBy { it }.eachCount()
            // Account capabilities are evaluated once per getter call and reused for every
            // profile.
            val accountCapabilities = currentAccountCapabilities(currentCapabilityInstant())
            return managedProfilesByUri.mapNotNull { (uri, profile) ->
                val label = managedProfileLabelsByUri[uri] ?: return@mapNotNull null
                // Split editing is offered only when the managed profile allows the override and
                // split tunnelling is not already enabled on it.
                val splitEditable = profile.managedSplitTunnelingOverrideAllowed &&
                    !profile.splitTunnelingOverrideEnabled
                // Starts from SELECT_ONLY and raises only the DNS and split flags; the policy then
                // weighs them against the account capabilities.
                val capabilities = ProfileAccessPolicy.evaluate(
                    account = accountCapabilities,
                    origin = ProfileOrigin.STOP1984_MANAGED,
                    declared = ProfileCapabilities.SELECT_ONLY.copy(
                        editDns = profile.managedDnsOverrideAllowed,
                        editSplit = splitEditable,
                        editLanBypass = splitEditable,
                    ),
                )
                ManagedProfileRoutingSettings(
                    label = label,
                    displayName = profile.name.ifBlank { label },
                    tunnelType = profile.tunnelType,
                    isSelected = uri == selectedProfileUri,
                    dnsOverrideAllowed = capabilities.editDns,
                    splitOverrideAllowed = capabilities.editSplit,
                    // Set when the label is blank or shared by more than one managed profile.
                    identityConflict = label.isBlank() || labelCounts[label] != 1,
                    routingOverride = profileRoutingOverrides[label],
                    capabilities = capabilities,
                )
            }
        }


    /*
     * Rebuilds the controller's in-memory session, managed-profile, temporary-access, handover and
     * selection state from one repository snapshot. loadStoredState imports and filters the stored
     * managed profiles, normalizes or drops stored temporary access, and keeps a handover only when
     * both of its sides are present. It then picks a selection. Any stored entry it normalizes or
     * rejects is written back to the repository, so the stored data matches what was loaded. Only
     * accountUserId is marked volatile; the other fields are plain mutable state.
     */
    /**
     * Reads the repository snapshot and restores the account, managed profiles,
     * temporary access, the managed handover and the current selection.
     */
    suspend fun loadStoredState() {
        val snapshot = repository.load()
        // Values already held take precedence, so the stored session only fills user id and token
        // that are still null.
        accountUserId = accountUserId ?: snapshot.session.userId
        accountToken = accountToken ?: snapshot.session.token
        // The importer runs with allowVless = false, and only results that also pass
        // isLaunchableManagedProfile are kept, while managedProfileSources stores the full
        // unfiltered list.
        val supported = ManagedProfilesImporter.import(
            profiles = snapshot.managedProfiles,
            allowVless = false
        ).imported.filter { isLaunchableManagedProfile(it.profile) }
        managedProfileSources = snapshot.managedProfiles
        managedProfilesByUri = supported.associate { it.source.uri to it.profile }
        // The display label is managedLabel when it is non-null, otherwise the trimmed plain
        // label.
        managedProfileLabelsByUri = supported.associate { it.source.uri to (it.source.managedLabel ?: it.source.label.trim()) }
        profileRoutingOverrides = snapshot.profileRoutingOverrides
        // If the stored URI is null or not among the supported profiles, the first supported
        // profile is used instead; with none supported this is null.
        val storedSelected = supported.firstOrNull { it.source.uri == snapshot.selectedProfileUri }
            ?: supported.firstOrNull()
        val normalizedTemporary = snapshot.temporaryAccess?.let { normalizeTrafficMonth(it) }
        // The repository is written only when normalization changed the value, so unchanged data
        // causes no save.
        if (normalizedTemporary != snapshot.temporaryAccess) {
            repository.saveTemporaryAccess(normalizedTemporary)
        }
        val storedTemporary = normalizedTemporary
            ?.let(::parseTemporaryProfile)
        if (storedTemporary != null) {
            temporaryAccess = normalizedTemporary
            temporaryProfile = storedTemporary
            updateTemporaryState(provisioning = false)
        } else if (snapshot.temporaryAccess != null) {
            repository.saveTemporaryAccess(null)
        }
        // A handover survives only if its target URI is a supported managed profile and a
        // temporary profile was restored; a dropped handover is cleared in storage just below.
        managedHandover = snapshot.managedHandover?.takeIf { handover ->
            managedProfilesByUri.containsKey(handover.targetProfileUri) && temporaryProfile != null
        }
        if (snapshot.managedHandover != null && managedHandover == null) {
            repository.saveManagedHandover(null)
        }
        // A selection is chosen only if none is held yet. Managed stages select the handover
        // target, while the temporary, rollback and failed stages select the temporary profile.
        // Without a handover, the stored selection is preferred over the temporary profile, and a
        // missing candidate leaves nothing selected.
        if (selectedProfile == null) {
            when (managedHandover?.stage) {
                ManagedHandoverStage.MANAGED_STARTING -> managedHandover?.targetProfileUri?.let { target ->
                    managedProfilesByUri[target]?.let { profile -> setSelectedProfile(profile, sourceUri = target, isTemporary = false) }
                }
                ManagedHandoverStage.PREPARED,
                ManagedHandoverStage.TEMP_STOPPING,
                ManagedHandoverStage.ROLLBACK_STOPPING,
                ManagedHandoverStage.TEMP_RESTARTING,
                ManagedHandoverStage.FAILED -> storedTemporary?.let { setSelectedProfile(it, sourceUri = null, isTemporary = true) }
                null -> {
                    if (storedSelected != null) {
                        setSelectedProfile(storedSelected.profile, sourceUri = storedSelected.source.uri, isTemporary = false)
                    } else {
                        storedTemporary?.let { setSelectedProfile(it, sourceUri = null, isTemporary = true) }
                    }
                }
            }
        }
        updateManagedHandoverState()
        // The profile counts are replaced only when the snapshot held managed profiles; if all of
        // them were filtered out the supported count becomes zero.
        if (snapshot.managedProfiles.isNotEmpty()) {
            update { state -> applyStoredSnapshot(snapshot, supported, state) }
        }
    }


    /*
     * Turns screen actions into state changes and one-shot UI effects, and keeps the account view in
     * step with the server. handle sends each FreedomAction to a private step or to update, and
     * returns a FreedomControllerEffect that stays None unless the UI must navigate or show a message.
     * refreshAccount fetches the account using the device id and the stored user id and token. It then
     * maps each AccountFetchResult onto the cached summary, the accountKnown and accountEntitled
     * flags, the saved session and the screen state. Only the Unreachable branch reads the cached
     * summary back.
     */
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
            update { applyGeoBypass(action, it) }
            FreedomControllerEffect.None
        }
        is FreedomAction.SetSplitTunnel -> FreedomControllerEffect.None
        is FreedomAction.SetSplitTunnelMode -> FreedomControllerEffect.None
        FreedomAction.OpenSplitTunnelSettings -> FreedomControllerEffect.None
        is FreedomAction.SetKillSwitch -> {
            update { applyKillSwitch(action, it) }
            FreedomControllerEffect.None
        }
    }

    suspend fun refreshAccount(
        syncProfilesAfterSuccess: Boolean = true,
        provisionTemporaryForUnbound: Boolean = true,
        updateLoading: Boolean = true,
    ) {
            // Set before the network call. Every result branch below replaces it. A silent refresh
            // keeps the account already shown.
            if (updateLoading) update { markAccountLoading(it) }
            when (
                val result = accountApi.fetchAccount(
                    AccountRequest(
                        deviceId = deviceId,
                        userId = accountUserId,
                        token = accountToken,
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
                            userId = accountUserId,
                            token = accountToken,
                        ),
                    )
                    // The same observedAt instant is passed as both the legacy time and "now", so
                    // capabilities are judged as freshly observed.
                    update { applyAccountLoaded(result, observedAt, it) }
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
                    update { markAccountUnbound(it) }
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
                    update { markAccountKeyRequired(it) }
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
                    // Both branches show the same retry message.
                    if (cachedSummary != null && cachedCapabilities != null) {
                        update {
                            withMessage(
                                "Сервер временно недоступен. Настройки не загрузились; можно повторить попытку.",
                                applyCachedAccount(cachedSummary, cachedCapabilities, it),
                            )
                        }
                    } else {
                        update {
                            withMessage(
                                "Сервер временно недоступен. Настройки не загрузились; можно повторить попытку.",
                                markAccountUnreachable(it),
                            )
                        }
                    }
                }
                is AccountFetchResult.Failed -> {
                    // Clearing the cache here means a later Unreachable result falls back to the
                    // empty state. The server's own message is shown in the failed account state.
                    cachedAccountSummary = null
                    cachedAccountObservedAt = null
                    update { markAccountFailed(result, it) }
                }
            }
    }


    /* Profile sync, moved from the other version of the controller in FreedomController.5.kt. */
    /**
     * Synchronises the account's managed profiles under the target-only orchestration lock,
     * verifying the sync authority before and after the server round trip.
     */
    suspend fun syncProfiles(): FreedomProfilesSyncOutcome {
        // The handover and temporary access start the VPN, whose controller takes the same lock, so
        // they are decided under the lock and run after it is released.
        var afterLock: (suspend () -> Unit)? = null
        return managedTargetOrchestrationMutex.withLock {
        // Checked before any account or authority work, so a sync vetoed during device rebinding
        // changes nothing except `lastError`.
        if (!allowsManagedTargetConnection()) {
            update { it.copy(lastError = "Синхронизация приостановлена до завершения перепривязки устройства") }
            return@withLock FreedomProfilesSyncOutcome.Rejected("INSTALLATION_RESET_IN_PROGRESS")
        }
        val userId = accountUserId
        // Either a user id or a token is enough for the request. Only when both are missing is the
        // sync rejected.
        if (userId == null && accountToken == null) {
            update { it.copy(lastError = "Нет user_id/token для синхронизации профилей") }
            return@withLock FreedomProfilesSyncOutcome.Rejected("ACCOUNT_SESSION_MISSING")
        }
        // Maps the authority's answer to a snapshot or an early outcome. For example, `Rejected`
        // with `retryable = true` and code X yields `Retry(X)`, and with `retryable = false` it
        // yields `Rejected(X)`.
        val initialAuthority = when (val authority = targetAuthorityBroker?.current()) {
            null -> null
            is WindowsTargetOnlySyncAuthorityResult.Success -> authority.snapshot
            is WindowsTargetOnlySyncAuthorityResult.Rejected -> {
                val outcome = if (authority.retryable) {
                    FreedomProfilesSyncOutcome.Retry(authority.code)
                } else {
                    FreedomProfilesSyncOutcome.Rejected(authority.code)
                }
                update { it.copy(lastError = "Состояние управляемых профилей недоступно") }
                return@withLock outcome
            }
            WindowsTargetOnlySyncAuthorityResult.Unavailable -> {
                update { it.copy(lastError = "Служба управляемых профилей недоступна") }
                return@withLock FreedomProfilesSyncOutcome.Retry("SERVICE_UNAVAILABLE")
            }
            WindowsTargetOnlySyncAuthorityResult.InvalidResponse -> {
                update { it.copy(lastError = "Состояние управляемых профилей повреждено") }
                return@withLock FreedomProfilesSyncOutcome.Rejected("AUTHORITY_INVALID")
            }
        }
        val request = ProfilesSyncRequest(
            deviceId,
            userId,
            accountToken,
            credentialFreeProfiles = initialAuthority?.credentialFreeProfilesRequired ?: false
        )
        when (val result = accountApi.syncProfiles(request)) {
            is ProfilesSyncResult.Success -> {
                // Worked cases: if the authority requires credential-free profiles but the
                // response source is not `MANAGED_ENVELOPE`, the sync is rejected. If there is no
                // authority and the response says `MANAGED_ENVELOPE`, it is also rejected. Any
                // profile whose own source differs from the response source rejects it too.
                val credentialFreeRequired = initialAuthority?.credentialFreeProfilesRequired == true
                // The response's credential source must match the authority and every profile in it.
                if (credentialFreeRequired != (result.credentialSource == ProfileCredentialSource.MANAGED_ENVELOPE) ||
                    result.profiles.any { it.credentialSource != result.credentialSource }
                ) {
                    update { it.copy(lastError = "Источник управляемых профилей не подтверждён") }
                    return@withLock FreedomProfilesSyncOutcome.Rejected("CREDENTIAL_SOURCE_MISMATCH")
                }
                val reconciledProfiles = if (credentialFreeRequired) {
                    // `requireNotNull` cannot throw here, because `credentialFreeRequired` is true
                    // only when `initialAuthority` is non-null. A null reconciliation means the
                    // relation to the authority failed.
                    reconcileCredentialFreeProfiles(result.profiles, requireNotNull(initialAuthority)) ?: run {
                        update { it.copy(lastError = "Связь управляемых профилей не подтверждена") }
                        return@withLock FreedomProfilesSyncOutcome.Rejected("MANAGED_PROFILE_RELATION_INVALID")
                    }
                } else {
                    CredentialFreeProfileReconciliation(result.profiles)
                }
                // `runCatching` turns any failure to read local state into `Rejected` before
                // anything is imported or written.
                val existingProfiles = runCatching { repository.load().managedProfiles }.getOrElse {
                    update { it.copy(lastError = "Локальное состояние профилей недоступно") }
                    return@withLock FreedomProfilesSyncOutcome.Rejected("LOCAL_STATE_INVALID")
                }
                val imported = ManagedProfilesImporter.import(reconciledProfiles.profiles, existingProfiles)
                if (credentialFreeRequired) {
                    // In credential-free mode only parse failures are tolerated: they become
                    // warnings below. Any other rejection code fails the whole sync.
                    if (imported.rejected.any { it.code != ManagedProfileImportRejectionCode.PROFILE_PARSE_FAILED }) {
                        update { it.copy(lastError = "Управляемые профили не прошли проверку") }
                        return@withLock FreedomProfilesSyncOutcome.Rejected("MANAGED_PROFILE_INVALID")
                    }
                }
                if (credentialFreeRequired) {
                    (reconciledProfiles.warnings +
                        imported.imported.flatMap { it.syncWarnings } +
                        imported.rejected.map { ManagedProfileSyncWarning.PROFILE_PARSE_FAILED })
                        .forEach(::logTargetOnlySyncWarning)
                }
                // In credential-free mode an imported profile without a `managedProfileId` is
                // dropped from both the persisted list and the selectable set.
                val applicableImported = if (credentialFreeRequired) {
                    imported.imported.filter { it.source.managedProfileId != null }
                } else {
                    imported.imported
                }
                val supported = applicableImported.filter { isLaunchableManagedProfile(it.profile) }
                // Credential-free mode persists only the filtered import sources. Otherwise the
                // raw server list is persisted, including profiles that failed to import or cannot
                // launch.
                val persistedProfiles = if (credentialFreeRequired) {
                    applicableImported.map(ImportedSyncedProfile::source)
                } else {
                    result.profiles
                }
                // The authority is checked again after the network call and import but before any
                // field or storage is written, so a change in between leaves local state untouched
                // and asks for a retry.
                if (!authorityStillCurrent(initialAuthority)) {
                    update { it.copy(lastError = "Состояние управляемых профилей изменилось; повторите синхронизацию") }
                    return@withLock FreedomProfilesSyncOutcome.Retry("AUTHORITY_CHANGED")
                }
                managedProfileSources = persistedProfiles
                // `associate` keeps the last entry when two profiles share a URI. A label uses
                // `managedLabel` when present and otherwise the trimmed plain label.
                managedProfilesByUri = supported.associate { it.source.uri to it.profile }
                managedProfileLabelsByUri = supported.associate {
                    it.source.uri to (it.source.managedLabel ?: it.source.label.trim())
                }
                // Entitlement also comes from the response without being stored back into
                // `accountEntitled`. For example, status "ACTIVE" counts because the comparison
                // ignores case.
                val entitled = accountEntitled ||
                    result.subscription.isVip ||
                    result.subscription.status.equals("active", ignoreCase = true)
                val canSelect = entitled && supported.isNotEmpty()
                val selected = if (canSelect) selectManagedProfileForSync(supported) else null
                // The synced count is the raw response size and the supported count is the
                // launchable subset. A recorded failed handover keeps its error text, otherwise
                // the error is cleared.
                update {
                    it.copy(
                        profilesCount = result.profiles.size,
                        importedProfilesCount = supported.size,
                        lastError = if (managedHandover?.stage == ManagedHandoverStage.FAILED) it.lastError else ""
                    )
                }
                // Without entitlement or a launchable profile, the list is saved with no active
                // URI, any handover is cancelled and the controller falls back to temporary
                // access.
                if (!canSelect) {
                    repository.saveManagedProfiles(persistedProfiles, null)
                    cancelManagedHandoverForInactiveAccount()
                    selectTemporaryAccessForInactiveManagedProfiles()
                    return@withLock FreedomProfilesSyncOutcome.Applied
                }
                val target = requireNotNull(selected)
                // A failed handover towards another profile is kept as failed for the new target.
                val failedForOtherTarget = managedHandover?.let {
                    it.stage == ManagedHandoverStage.FAILED && it.targetProfileUri != target.source.uri
                } == true
                // The target is persisted as active before either branch, so storage already names
                // the profile that a handover or direct selection will use.
                repository.saveManagedProfiles(persistedProfiles, target.source.uri)
                // While temporary access is in use, switching goes through a managed handover
                // instead of replacing the selected profile at once.
                if (temporaryAccess != null && temporaryProfile != null) {
                    if (failedForOtherTarget) {
                        saveManagedHandover(FreedomManagedHandover(target.source.uri, ManagedHandoverStage.FAILED))
                        return@withLock FreedomProfilesSyncOutcome.Applied
                    }
                    afterLock = { beginOrResumeManagedHandover(target.source.uri, target.profile) }
                    return@withLock FreedomProfilesSyncOutcome.Applied
                }
                // Without temporary access there is nothing to hand over from, so the handover
                // state is cleared in memory and storage before the profile is selected directly.
                managedHandover = null
                repository.saveManagedHandover(null)
                setSelectedProfile(target.profile, target.source.uri)
                updateManagedHandoverState()
                FreedomProfilesSyncOutcome.Applied
            }
            ProfilesSyncResult.Unbound -> {
                // An unbound answer is not trusted when the authority requires credential-free
                // profiles or has changed since the request, so it is treated as a retry.
                if (initialAuthority?.credentialFreeProfilesRequired == true ||
                    !authorityStillCurrent(initialAuthority)
                ) {
                    update { it.copy(lastError = "Ответ синхронизации не соответствует LocalSystem authority") }
                    return@withLock FreedomProfilesSyncOutcome.Retry("AUTHORITY_CHANGED")
                }
                // The account is known but no longer bound or entitled. The stored account is
                // cleared, counters are reset and temporary access is forced on.
                accountKnown = true
                accountEntitled = false
                clearStoredAccount()
                update {
                    it.copy(
                        account = FreedomAccountState.Unbound,
                        profilesCount = 0,
                        importedProfilesCount = 0
                    )
                }
                afterLock = { ensureTemporaryAccess(true) }
                FreedomProfilesSyncOutcome.Unbound
            }
            ProfilesSyncResult.Unreachable -> {
                update { it.copy(lastError = "Профили недоступны") }
                FreedomProfilesSyncOutcome.Retry("NETWORK_UNAVAILABLE")
            }
            is ProfilesSyncResult.Failed -> {
                update { it.copy(lastError = result.message) }
                FreedomProfilesSyncOutcome.Rejected("PROFILES_SYNC_FAILED")
            }
        }
        }.also { afterLock?.invoke() }
    }

    /*
     * Keeps one mutable screen state that tracks account linking, a temporary-access VPN profile and
     * device linking, and changes it through update and setMessage. startDeviceLink asks the account
     * API for a Telegram link and turns the answer into an effect. openTemporaryTelegram first calls
     * connectTemporaryAccess, then opens the bot or starts a device link. connectTemporaryAccess loads
     * temporary access when it is missing and checks the quota and profile choice. It then matches the
     * VPN status, stops a tunnel in ERROR and starts it if needed. logout calls the API only when an
     * id or token exists.
     */
    // True when there is no authority or its current snapshot is still the given one.
    private suspend fun authorityStillCurrent(initial: WindowsTargetOnlySyncSnapshot?): Boolean {
        // With no authority there is no snapshot to compare, so the state always counts as
        // current.
        val authority = targetAuthorityBroker ?: return true
        val current = authority.current()
        // Any result other than Success counts as stale; otherwise the snapshot must equal the
        // initial one by ==.
        return current is WindowsTargetOnlySyncAuthorityResult.Success &&
            current.snapshot == initial
    }

    suspend fun startDeviceLink(): FreedomControllerEffect {
        val metadata = deviceMetadataProvider.deviceMetadata
        // The fixed deviceId is sent with the type and model fetched fresh on each call.
        return when (val result = accountApi.startDeviceLink(
            DeviceLinkStartRequest(
                deviceId = deviceId,
                deviceType = metadata.type,
                deviceModel = metadata.model,
            ),
        )) {
            is DeviceLinkStartResult.Success ->
                FreedomControllerEffect.OpenExternalUrl(result.telegramUrl)

            // Unreachable carries no text, so a fixed message is used.
            DeviceLinkStartResult.Unreachable ->
                message("Не удалось открыть привязку")

            is DeviceLinkStartResult.Failed ->
                message(result.message)
        }
    }

    suspend fun openTemporaryTelegram(): FreedomControllerEffect {
        val connected = connectTemporaryAccess()
        // Prefers the lastError left by the failed connect attempt, with a generic message when
        // that is blank.
        if (!connected) return message(state.lastError.ifBlank { "Временный доступ недоступен" })
        // A loaded account opens the bot URL directly; otherwise the effect comes from
        // startDeviceLink.
        return if (state.account is FreedomAccountState.Loaded) {
            FreedomControllerEffect.OpenExternalUrl(telegramBotUrl)
        } else {
            startDeviceLink()
        }
    }

    suspend fun connectTemporaryAccess(): Boolean {
        // If either value is missing, temporaryProvisioningAttempted is reset before
        // ensureTemporaryAccess runs with autoConnect false.
        if (temporaryProfile == null || temporaryAccess == null) {
            temporaryProvisioningAttempted = false
            ensureTemporaryAccess(autoConnect = false)
        }
        // Only the profile is checked again here, so a missing temporaryAccess alone does not stop
        // the flow.
        if (temporaryProfile == null) {
            setMessage("Временный доступ недоступен")
            return false
        }
        if (temporaryQuotaExhausted()) {
            setMessage("Лимит временного доступа исчерпан")
            return false
        }
        if (!selectTemporaryAccessForInactiveManagedProfiles()) {
            setMessage(state.lastError.ifBlank { "Не удалось переключить профиль" })
            return false
        }
        updateTemporaryState(true)
        val currentVpn = vpnController.refresh()
        // For example, DISCONNECTED gives true, while CONNECTED or CONNECTING gives false and the
        // tunnel is left as it is.
        val shouldStart =
            currentVpn.status != VpnConnectionStatus.CONNECTED &&
                currentVpn.status != VpnConnectionStatus.CONNECTING
        applyVpnState(currentVpn, temporaryProvisioning = shouldStart)
        // An ERROR tunnel is stopped first; a failed stop ends the call, and otherwise the fresh
        // status is applied as provisioning.
        if (currentVpn.status == VpnConnectionStatus.ERROR) {
            val stop = vpnController.stop()
            if (stop is VpnControllerResult.Failed) {
                update { applyTemporaryConnectFailure(stop, this, it) }
                return false
            }
            applyVpnState(vpnController.refresh(), temporaryProvisioning = true)
        }
        // Reads state instead of currentVpn, so the status refreshed after a stop decides whether
        // start is needed.
        if (state.connectionStatus == VpnConnectionStatus.CONNECTED ||
            state.connectionStatus == VpnConnectionStatus.CONNECTING
        ) {
            return true
        }
        // The connecting state is set before start, so it shows while start is still running.
        update { applyTemporaryConnecting(this, it) }
        when (val start = vpnController.start()) {
            VpnControllerResult.Success -> {
                refreshVpn()
                return true
            }

            is VpnControllerResult.Failed -> {
                update { applyTemporaryConnectError(start, this, it) }
                return false
            }
        }
    }

    suspend fun logout() {
        val userId = accountUserId
        // With neither id nor token, no request is made and the state goes straight to signed out.
        if (userId == null && accountToken == null) {
            update { logoutMissingCredentials(it) }
            return
        }
        when (val result = accountApi.logout(AccountDeviceRequest(deviceId, userId, accountToken))) {
            AccountMutationResult.Success -> {
                // Stored credentials are cleared only on Success; Unreachable and Failed keep
                // them, so logout can be tried again.
                clearStoredAccount()
                update { logoutUnbound(it) }
            }

            AccountMutationResult.Unreachable ->
                update { logoutUnavailable(it) }

            is AccountMutationResult.Failed ->
                update { logoutFailed(result, it) }
        }
    }

    /*
     * Runs VPN start and stop requests from a screen and folds their results into a single
     * FreedomScreenState that changes only through update. A toggle first shows the pending
     * status, then awaits the VpnController. On failure it records the
     * error, and on success it reconciles through refreshVpn. refreshVpn also persists temporary usage
     * and either advances a managed handover or enforces the temporary traffic boundary. When a
     * handover has failed, retryManagedHandover may switch its target to the best-ranked managed
     * profile, keyed by URI, before resuming it.
     */
    suspend fun primaryToggle() {
        // An errored connection is torn down like an active one.
        val shouldStop = state.connectionStatus == VpnConnectionStatus.CONNECTED ||
            state.connectionStatus == VpnConnectionStatus.CONNECTING ||
            state.connectionStatus == VpnConnectionStatus.ERROR
        // Only a start request is blocked by exhausted quota, and then the VpnController is never
        // called; the state shows the exhausted-quota message.
        if (!shouldStop && selectedProfileIsTemporary && temporaryQuotaExhausted()) {
            update { primaryToggleQuotaExhausted(it) }
            return
        }
        // The pending status is shown before the controller call, and the previous error is
        // cleared.
        update { primaryTogglePending(shouldStop, it) }
        val result = if (shouldStop) {
            vpnController.stop()
        } else {
            vpnController.start()
        }
        // A failure returns before refreshVpn, so the status is not re-read.
        if (result is VpnControllerResult.Failed) {
            update { primaryToggleFailed(result, it) }
            return
        }
        refreshVpn()
    }

    /**
     * Usage is persisted only after the fresh VPN state has been applied.
     */
    suspend fun refreshVpn() {
        val vpnState = vpnController.refresh()
        applyVpnState(vpnState)
        persistTemporaryUsage()
        if (managedHandover != null) {
            advanceManagedHandover(vpnState)
            // While a handover is active, the temporary boundary is enforced only once it has
            // FAILED on a temporary selection.
            if (managedHandover?.stage == ManagedHandoverStage.FAILED &&
                selectedProfileIsTemporary
            ) {
                enforceTemporaryTrafficBoundary()
            }
        } else {
            enforceTemporaryTrafficBoundary()
        }
    }

    suspend fun retryManagedHandover() {
        val handover = managedHandover?.takeIf {
            it.stage == ManagedHandoverStage.FAILED
        } ?: return
        // Prefer the managed profile whose tunnel type ranks best.
        val preferredTarget = managedProfilesByUri.minByOrNull {
            managedHandoverPriority(it.value.tunnelType)
        }
        // Changing the target resets health checks to 0 and saves both the managed profiles and the
        // handover before retrying.
        val retryHandover = if (
            preferredTarget != null &&
                preferredTarget.key != handover.targetProfileUri
        ) {
            repository.saveManagedProfiles(managedProfileSources, preferredTarget.key)
            handover.copy(
                targetProfileUri = preferredTarget.key,
                healthChecks = 0
            ).also { retargeted ->
                saveManagedHandover(retargeted)
            }
        } else {
            handover
        }
        val targetProfile = managedProfilesByUri[retryHandover.targetProfileUri]
        // Without a resolvable target or temporary access data, the retry only reports that the
        // handover data could not be restored.
        if (targetProfile == null ||
            temporaryAccess == null ||
            temporaryProfile == null
        ) {
            update { retryHandoverFailed(it) }
            return
        }
        beginOrResumeManagedHandover(
            targetProfileUri = retryHandover.targetProfileUri,
            targetProfile = targetProfile,
            explicitRetry = true
        )
    }


    /*
     * Manages a device's temporary VPN access and mirrors VPN controller state into a single screen
     * state. ensureTemporaryAccess registers the device through the bootstrap API, exchanges that
     * registration for a profile URI, parses and stores the profile, selects it, and can then
     * auto-connect. Every failure ends with provisioning off and a message.
     * applyVpnState copies each VPN snapshot into the screen state and decides whether a temporary
     * session is shown. All methods share the private fields and the state snapshot, which is only
     * replaced through update, and nothing is provisioned until the account is known.
     */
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
        if (temporaryProvisioningAttempted) {
            return
        }
        // Set before the first suspending call, so a second call arriving while this one waits on
        // the network returns at the check above.
        temporaryProvisioningAttempted = true
        // Passes true here; every failure path below passes false.
        updateTemporaryState(true)
        val metadata = deviceMetadataProvider.deviceMetadata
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
            // A rejected profile leaves a fixed message, as failTemporaryProvisioning does.
            update { state -> temporaryProfileRejected(state) }
            return
        }
        // The stored record keeps the trimmed month string, so a provider value with a trailing
        // newline is saved without it.
        temporaryAccess =
            FreedomTemporaryAccess(
                profileUri = success.profileUri,
                trafficMonth = currentMonth().trim(),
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
     * Shared end point for provisioning failures: the message replaces any earlier one.
     */
    private fun failTemporaryProvisioning(message: String) {
        updateTemporaryState(false)
        update { state -> withTemporaryFailure(message, state) }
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
        update { state -> applyVpnStateUpdate(vpnState, this, temporaryProvisioning, state) }
        val lastError = vpnState.lastError
        // A blank error is stored as null, so only a real error text is kept.
        lastSurfacedVpnError = if (lastError.isNotBlank()) lastError else null
    }

    /**
     * Overwrites any previous message, including a provisioning failure message.
     */
    fun setMessage(message: String) =
        update { state -> withMessage(message, state) }

    /**
     * Does nothing unless the account is Loaded. It re-evaluates capabilities at the current
     * instant and writes only when they differ, replacing only the capabilities.
     */
    fun refreshCapabilityAuthority() {
        val account = state.account as? FreedomAccountState.Loaded ?: return
        val evaluated = currentAccountCapabilities(currentCapabilityInstant())
        if (account.capabilities == evaluated) {
            return
        }
        update { state -> applyCapabilityAuthority(account, evaluated, state) }
    }

    /*
     * Tracks which VPN profile is selected and the routing overrides for each managed profile, and
     * allows a change only when the matching capability permits it. Managed profiles are keyed by URI,
     * with a parallel map from URI to label. Public operations name a profile by its trimmed label and
     * refuse unless exactly one URI carries that label. Each operation first calls
     * refreshCapabilityAuthority, then persists through the repository, then mirrors the result into
     * the in-memory maps and screen state via update.
     */
    /**
     * Returns false when the label is blank or ambiguous, or when a part that differs from the
     * stored override lacks its edit capability. For example, flipping only bypassLocalNetwork on
     * an existing split needs only editLanBypass.
     */
    suspend fun saveProfileRoutingOverride(
        profileLabel: String,
        profileOverride: ProfileRoutingOverride?,
    ): Boolean {
        refreshCapabilityAuthority()
        val normalizedLabel = profileLabel.trim()
        if (normalizedLabel.isEmpty()) return false
        // Duplicate labels across URIs are refused, because the override is stored under the label
        // alone.
        if (managedProfileLabelsByUri.values.count { it == normalizedLabel } != 1) return false
        val settings = managedProfileRoutingSettings.singleOrNull { it.label == normalizedLabel } ?: return false
        val current = settings.routingOverride
        if (
            current?.dns != profileOverride?.dns &&
            !settings.capabilities.editDns
        ) return false
        if (
            (current?.split?.bypassLocalNetwork ?: false) != (profileOverride?.split?.bypassLocalNetwork ?: false) &&
            !settings.capabilities.editLanBypass
        ) return false
        // The LAN bypass flag is checked above, so the split comparison ignores it.
        if (current?.split?.copy(bypassLocalNetwork = false) != profileOverride?.split?.copy(bypassLocalNetwork = false) &&
            !settings.capabilities.editSplit
        ) return false
        // The override is persisted before the in-memory map changes, so a throwing save leaves
        // the map untouched.
        repository.saveProfileRoutingOverride(normalizedLabel, profileOverride)
        // A null or empty override removes the entry, so the map only ever holds non-empty
        // overrides.
        profileRoutingOverrides = profileRoutingOverrides.toMutableMap().apply {
            if (profileOverride != null && !profileOverride.isEmpty) put(normalizedLabel, profileOverride)
            else remove(normalizedLabel)
        }.toMap()
        update { it.copy() }
        return true
    }

    suspend fun selectManagedProfile(profileLabel: String): Boolean {
        refreshCapabilityAuthority()
        // Selection is refused unless the connection status is IDLE.
        if (state.connectionStatus != VpnConnectionStatus.IDLE) return false
        val normalizedLabel = profileLabel.trim()
        val identities = managedProfileLabelsByUri.filterValues { it == normalizedLabel }.keys
        if (normalizedLabel.isEmpty() || identities.size != 1) return false
        val identity = identities.single()
        val settings = managedProfileRoutingSettings.singleOrNull { it.label == normalizedLabel } ?: return false
        if (!settings.capabilities.select) return false
        val profile = managedProfilesByUri[identity] ?: return false
        // The full source list is saved together with the chosen URI, so the stored selection
        // names the identity rather than the label.
        repository.saveManagedProfiles(managedProfileSources, identity)
        setSelectedProfile(profile, identity, isTemporary = false)
        update { it.copy() }
        return true
    }

    private suspend fun clearStoredAccount() {
        cachedAccountSummary = null
        cachedAccountObservedAt = null
        accountUserId = null
        accountToken = null
        repository.clearAccountAndManagedProfiles()
        managedProfileSources = emptyList()
        managedProfilesByUri = emptyMap()
        managedProfileLabelsByUri = emptyMap()
        profileRoutingOverrides = emptyMap()
        // Falls back to the temporary profile, or to no selection when there is none.
        setSelectedProfile(temporaryProfile, sourceUri = null, isTemporary = temporaryProfile != null)
    }

    /**
     * Keeps the selection fields consistent: the URI is null whenever the profile is null or
     * temporary, and the label is looked up from that URI.
     */
    private fun setSelectedProfile(
        profile: Profile?,
        sourceUri: String?,
        isTemporary: Boolean = false,
    ) {
        selectedProfile = profile
        this.selectedProfileIsTemporary = profile != null && isTemporary
        this.selectedProfileUri = if (profile == null || isTemporary) null else sourceUri
        selectedManagedProfileLabel = this.selectedProfileUri?.let(managedProfileLabelsByUri::get)
        update { applySelectedProfile(profile, it) }
    }

    /**
     * Returns null if the URI fails to parse, the tunnel type is not TrustTunnel, or the device
     * binding check rejects this device's id.
     */
    private fun parseTemporaryProfile(temporaryAccess: FreedomTemporaryAccess): Profile? {
        val profile = (ProfileCodec.parseUri(temporaryAccess.profileUri) as? ProfileParseResult.Success)?.profile
            ?: return null
        if (profile.tunnelType != TunnelType.TRUSTTUNNEL) return null
        return when (profile.checkDeviceBinding(deviceId)) {
            DeviceBindingCheck.Accepted -> profile
            is DeviceBindingCheck.Rejected -> null
        }
    }

    /*
     * Drives the VPN through two flows: a one-time auto-connect for a temporary access grant, and a
     * staged switch (handover) to a managed profile. Both flows keep their current record in memory
     * and save it to the repository. Each flow refreshes the VPN status and feeds it to applyVpnState
     * before acting on it.
     */
    /**
     * Runs at most once per grant; nothing happens without a grant or after the consumed flag is
     * set.
     */
    private suspend fun consumeTemporaryAutoConnect() {
        val access = temporaryAccess ?: return
        if (access.autoConnectConsumed) return

        // Exhausted quota returns before marking, so the grant stays unconsumed.
        if (temporaryQuotaExhausted()) {
            update { temporaryAccessExpiredState(it) }
            return
        }

        // The flag is saved before starting the VPN, so a failed start is not retried
        // automatically.
        val marked = access.copy(autoConnectConsumed = true)
        temporaryAccess = marked
        repository.saveTemporaryAccess(marked)
        updateTemporaryState(provisioning = true)

        val status = vpnController.refresh()
        // When the VPN is already connected or connecting, start is skipped and provisioning is
        // reported as false.
        val alreadyRunning = status.status == VpnConnectionStatus.CONNECTED ||
            status.status == VpnConnectionStatus.CONNECTING
        applyVpnState(status, temporaryProvisioning = !alreadyRunning)
        if (alreadyRunning) return

        update { connectingWithTemporaryAccess(it) }
        when (val result = vpnController.start()) {
            VpnControllerResult.Success -> {
                refreshVpn()
            }

            is VpnControllerResult.Failed -> {
                update { temporaryAutoConnectFailed(result, it) }
            }
        }
    }

    private suspend fun beginOrResumeManagedHandover(
        targetProfileUri: String,
        targetProfile: Profile,
        explicitRetry: Boolean = false,
    ) {
        var current = managedHandover
        // A failed handover only republishes its state until explicitRetry is passed.
        if (current?.stage == ManagedHandoverStage.FAILED && !explicitRetry) {
            updateManagedHandoverState()
            return
        }
        // Stages already in the middle of a switch skip the preflight and are only resumed.
        if (current?.stage !in setOf(
                ManagedHandoverStage.ROLLBACK_STOPPING,
                ManagedHandoverStage.TEMP_RESTARTING,
                ManagedHandoverStage.MANAGED_STARTING,
            )
        ) {
            val preflightError = managedProfilePreflight(targetProfile)?.takeIf(String::isNotBlank)
            if (preflightError != null) {
                // A preflight failure while in TEMP_STOPPING rolls back to temporary access
                // instead of marking the handover failed.
                if (current?.stage == ManagedHandoverStage.TEMP_STOPPING) {
                    beginTemporaryRollback()
                    return
                }
                failManagedHandover(targetProfileUri, "Управляемый профиль не прошёл проверку")
                return
            }

            // For example, an explicit retry for the same URI resets the stage to PREPARED.
            val needsStart = current == null ||
                current.targetProfileUri != targetProfileUri ||
                explicitRetry
            if (needsStart) {
                current = FreedomManagedHandover(targetProfileUri, ManagedHandoverStage.PREPARED)
                saveManagedHandover(current)
            }

            val status = vpnController.refresh()
            applyVpnState(status)
            persistTemporaryUsage()
            advanceManagedHandover(status)
            return
        }
        // Resumed stages skip preflight and usage persistence and only advance on fresh status.
        val status = vpnController.refresh()
        applyVpnState(status)
        advanceManagedHandover(status)
    }


    // Moves the managed handover on according to its current stage.
    private suspend fun advanceManagedHandover(vpnState: VpnControllerState) {
        val handover = managedHandover ?: return
        when (handover.stage) {
            ManagedHandoverStage.MANAGED_STARTING -> verifyManagedHandover(vpnState)
            ManagedHandoverStage.ROLLBACK_STOPPING -> stopManagedForRollback(vpnState)
            ManagedHandoverStage.TEMP_RESTARTING -> verifyTemporaryRollback(vpnState)
            ManagedHandoverStage.TEMP_STOPPING -> stopTemporaryForManagedHandover(vpnState)
            // The stage is first saved as TEMP_STOPPING, so a later pass resumes at the stopping
            // step instead of repeating this transition.
            ManagedHandoverStage.PREPARED -> {
                saveManagedHandover(
                    handover.copy(
                        stage = ManagedHandoverStage.TEMP_STOPPING
                    )
                )
                stopTemporaryForManagedHandover(vpnState)
            }
            // Terminal stage: nothing more is done.
            ManagedHandoverStage.FAILED -> Unit
        }
    }

    private suspend fun stopTemporaryForManagedHandover(temporaryState: VpnControllerState) {
        when (temporaryState.status) {
            // An already idle temporary connection skips the stop call and goes straight to the
            // managed start.
            VpnConnectionStatus.IDLE -> {
                startManagedForHandover()
                return
            }

            // A connection that is already disconnecting is waited on rather than stopped a second
            // time.
            VpnConnectionStatus.DISCONNECTING -> {
                waitForHandoverTransition("Временное подключение не остановилось")
                return
            }

            else -> Unit
        }

        when (vpnController.stop()) {
            VpnControllerResult.Success -> {
                val currentTemporaryState = vpnController.refresh()
                applyVpnState(currentTemporaryState)
                persistTemporaryUsage()
                // If the refreshed status is not yet IDLE, the managed start is skipped; a later
                // TEMP_STOPPING pass reruns this method.
                if (currentTemporaryState.status == VpnConnectionStatus.IDLE) {
                    startManagedForHandover()
                }
            }

            is VpnControllerResult.Failed -> {
                // This throws IllegalStateException if no handover is stored, because failure
                // reporting needs its target profile.
                val handover = requireNotNull(managedHandover)
                failManagedHandover(
                    targetProfileUri = handover.targetProfileUri,
                    message = "Не удалось остановить временное подключение"
                )
            }
        }
    }


    /*
     * Switches a VPN from a temporary profile to a managed one and tracks the attempt as a staged
     * handover record. The managed profile is started only after it is found by its URI and passes the
     * injected preflight check. The VPN state is then refreshed and checked. A healthy connection
     * completes the handover and clears all temporary fields. A start failure, an error, an idle
     * result after a check or too many checks moves the handover to the rollback-stopping stage.
     */
    /**
     * Returns without effect when no handover is pending, and a missing or rejected profile fails
     * the handover instead of starting the VPN.
     */
    private suspend fun startManagedForHandover() {
        val handover = managedHandover ?: return
        val managedProfile = managedProfilesByUri[handover.targetProfileUri]
        if (managedProfile == null) {
            failManagedHandover(handover.targetProfileUri, "Управляемый профиль больше недоступен")
            return
        }
        val preflightError = managedProfilePreflight(managedProfile)
        // A null or blank preflight result means the profile passed, and any other text rejects
        // it.
        if (!preflightError.isNullOrBlank()) {
            failManagedHandover(handover.targetProfileUri, "Управляемый профиль не прошёл проверку")
            return
        }
        setSelectedProfile(managedProfile, handover.targetProfileUri, isTemporary = false)
        // Resets the check count so that the new start stage begins at zero.
        saveManagedHandover(handover.copy(stage = ManagedHandoverStage.MANAGED_STARTING, healthChecks = 0))
        when (vpnController.start()) {
            VpnControllerResult.Success -> {
            }
            is VpnControllerResult.Failed -> {
                beginTemporaryRollback()
                return
            }
        }
        // The count is 1 once a start has succeeded and before the single refresh that follows.
        saveManagedHandover(requireNotNull(managedHandover).copy(healthChecks = 1))
        val vpnState = vpnController.refresh()
        applyVpnState(vpnState)
        verifyManagedHandover(vpnState)
    }

    private suspend fun verifyManagedHandover(vpnState: VpnControllerState) {
        val handover = managedHandover ?: return
        if (vpnState.isHealthyConnection()) {
            completeManagedHandover()
            return
        }
        // An idle VPN with no checks recorded yet is started again instead of rolled back.
        if (vpnState.status == VpnConnectionStatus.IDLE && handover.healthChecks == 0) {
            startManagedForHandover()
            return
        }
        if (vpnState.status == VpnConnectionStatus.ERROR || vpnState.status == VpnConnectionStatus.IDLE) {
            beginTemporaryRollback()
            return
        }
        // Any other status counts as one more check: a handover at 28 checks is saved with 29,
        // while one at 29 reaches 30 and rolls back without being saved.
        val updatedHandover = handover.copy(healthChecks = handover.healthChecks + 1)
        // Roll back once 30 checks have passed without a healthy connection.
        if (updatedHandover.healthChecks >= MAX_MANAGED_HANDOVER_HEALTH_CHECKS) {
            beginTemporaryRollback()
            return
        }
        saveManagedHandover(updatedHandover)
    }

    private suspend fun completeManagedHandover() {
        // Marks the handover done in the repository before the temporary access, profile and usage
        // flag are dropped and the screen state is updated.
        repository.completeManagedHandover()
        temporaryAccess = null
        temporaryProfile = null
        temporaryUsageDirty = false
        managedHandover = null
        update { state -> completeHandoverState(state) }
    }

    private suspend fun beginTemporaryRollback() {
        val handover = managedHandover ?: return
        // Stores the rollback-stopping stage with a zeroed count before the VPN is stopped, so the
        // saved stage already shows the rollback.
        saveManagedHandover(
            handover.copy(
                stage = ManagedHandoverStage.ROLLBACK_STOPPING,
                healthChecks = 0
            )
        )
        update { state -> beginTemporaryRollbackState(state) }
        stopManagedForRollback(vpnController.refresh())
    }

    /*
     * Rolls a managed VPN handover back to the temporary profile when the managed connection must be
     * abandoned. stopManagedForRollback stops the running tunnel, startTemporaryRollback reselects and
     * restarts the temporary profile, and verifyTemporaryRollback judges each refreshed state.
     * Progress lives in managedHandover, whose stage and healthChecks are saved at each step so a
     * later state resumes the right branch.
     */
    private suspend fun stopManagedForRollback(vpnState: VpnControllerState) {
        // An idle tunnel needs no stop, so rollback starts at once; a tunnel already disconnecting
        // is waited on rather than stopped twice.
        when (vpnState.status) {
            VpnConnectionStatus.IDLE -> {
                startTemporaryRollback()
                return
            }
            VpnConnectionStatus.DISCONNECTING -> {
                waitForHandoverTransition("Управляемое подключение не остановилось")
                return
            }
            else -> Unit
        }
        when (vpnController.stop()) {
            VpnControllerResult.Success -> Unit
            is VpnControllerResult.Failed -> {
                // Throws if no handover is recorded, so this path must only run during a handover.
                val handover = requireNotNull(managedHandover)
                failManagedHandover(handover.targetProfileUri, "Не удалось очистить управляемое подключение")
                return
            }
        }
        val stopped = vpnController.refresh()
        applyVpnState(stopped)
        // A tunnel still winding down does not start the rollback here.
        if (stopped.status != VpnConnectionStatus.IDLE) return
        startTemporaryRollback()
    }

    private suspend fun startTemporaryRollback() {
        val handover = managedHandover ?: return
        val temporary = temporaryProfile
        if (temporary == null || temporaryAccess == null || temporaryQuotaExhausted()) {
            failManagedHandover(handover.targetProfileUri, "Временный доступ недоступен для восстановления")
            return
        }
        setSelectedProfile(temporary, null, isTemporary = true)
        // healthChecks is reset to 0 before starting, so an IDLE state seen before the start
        // succeeds triggers a restart.
        saveManagedHandover(handover.copy(stage = ManagedHandoverStage.TEMP_RESTARTING, healthChecks = 0))
        when (vpnController.start()) {
            VpnControllerResult.Success -> Unit
            is VpnControllerResult.Failed -> {
                failManagedHandover(handover.targetProfileUri, "Не удалось восстановить временное подключение")
                return
            }
        }
        // Set to 1 after a successful start, so a later IDLE state fails instead of restarting
        // again.
        saveManagedHandover(requireNotNull(managedHandover).copy(healthChecks = 1))
        val started = vpnController.refresh()
        applyVpnState(started)
        verifyTemporaryRollback(started)
    }

    // Checks the restarted temporary connection; gives up after 30 checks without readiness.
    private suspend fun verifyTemporaryRollback(vpnState: VpnControllerState) {
        val handover = managedHandover ?: return
        if (vpnState.isHealthyConnection()) {
            // Stage FAILED is kept even here because only the temporary link returned, not the
            // managed target.
            saveManagedHandover(handover.copy(stage = ManagedHandoverStage.FAILED))
            update { verifyTemporaryRollbackState(it) }
            return
        }
        if (vpnState.status == VpnConnectionStatus.IDLE && handover.healthChecks == 0) {
            startTemporaryRollback()
            return
        }
        // For example, healthChecks 28 with a non-ready, non-error state saves 29; the next such
        // state reaches 30 and fails.
        if (vpnState.status != VpnConnectionStatus.ERROR && vpnState.status != VpnConnectionStatus.IDLE) {
            val checks = handover.healthChecks + 1
            if (checks >= MAX_MANAGED_HANDOVER_HEALTH_CHECKS) {
                failManagedHandover(handover.targetProfileUri, "Временное подключение не подтвердило готовность")
                return
            }
            saveManagedHandover(handover.copy(healthChecks = checks))
            return
        }
        // Reached on ERROR, or on IDLE after a counted check.
        failManagedHandover(handover.targetProfileUri, "Не удалось восстановить временное подключение")
    }

    /*
     * Keeps a screen state in step with a VPN controller and a repository while the user moves between
     * a temporary-access profile and managed profiles. A managed handover advances through stages, and
     * each stage change is saved both in memory and in the repository before the screen status is
     * recomputed. Traffic on the temporary profile is counted per VPN session into a monthly total,
     * then saved only when it has changed. Once the quota runs out, or traffic can no longer be
     * counted, the boundary check stops the tunnel and reports the reason.
     */
    /**
     * Puts the temporary profile back if it was selected, then records the FAILED stage and shows
     * the message.
     */
    private suspend fun failManagedHandover(
        targetProfileUri: String,
        message: String,
    ) {
        temporaryProfile?.takeIf { selectedProfileIsTemporary }?.let { profile ->
            setSelectedProfile(profile, sourceUri = null, isTemporary = true)
        }
        saveManagedHandover(
            FreedomManagedHandover(
                targetProfileUri = targetProfileUri,
                stage = ManagedHandoverStage.FAILED,
            ),
        )
        update { handoverStatusState(FreedomManagedHandoverStatus.FAILED, failedHandoverState(message, it)) }
    }

    /**
     * Counts one more health check for the active handover and gives up at the limit: stored
     * healthChecks 29 gives attempts 30, which reaches 30 and fails. It does nothing when no
     * handover exists.
     */
    private suspend fun waitForHandoverTransition(timeoutMessage: String) {
        val handover = managedHandover ?: return
        val attempts = handover.healthChecks + 1
        if (attempts >= MAX_MANAGED_HANDOVER_HEALTH_CHECKS) {
            failManagedHandover(handover.targetProfileUri, timeoutMessage)
            return
        }
        saveManagedHandover(handover.copy(healthChecks = attempts))
    }

    private suspend fun saveManagedHandover(handover: FreedomManagedHandover) {
        // Memory is set first so that updateManagedHandoverState reads the new stage.
        managedHandover = handover
        repository.saveManagedHandover(handover)
        updateManagedHandoverState()
    }

    private fun updateManagedHandoverState() {
        val status = when (managedHandover?.stage) {
            null -> FreedomManagedHandoverStatus.NONE
            ManagedHandoverStage.PREPARED -> FreedomManagedHandoverStatus.PREPARING
            ManagedHandoverStage.TEMP_STOPPING -> FreedomManagedHandoverStatus.SWITCHING
            ManagedHandoverStage.MANAGED_STARTING -> FreedomManagedHandoverStatus.VERIFYING
            ManagedHandoverStage.ROLLBACK_STOPPING ->
                FreedomManagedHandoverStatus.RESTORING_TEMPORARY
            ManagedHandoverStage.FAILED -> FreedomManagedHandoverStatus.FAILED
            // The remaining stage is shown as a return to temporary access as well.
            else -> FreedomManagedHandoverStatus.RESTORING_TEMPORARY
        }
        update { handoverStatusState(status, it) }
    }

    /**
     * Both the support check and an accepted binding to this device are required.
     */
    private fun isLaunchableManagedProfile(profile: Profile): Boolean =
        isManagedProfileSupported(profile) &&
            profile.checkDeviceBinding(deviceId) == DeviceBindingCheck.Accepted

    /**
     * Returns false only when stopping the managed connection fails; every other path ends with a
     * profile selected.
     */
    private suspend fun selectTemporaryAccessForInactiveManagedProfiles(): Boolean {
        val temporary = temporaryProfile
        // With no temporary profile, the selection is cleared as non-temporary; if the temporary
        // profile is already selected, it is simply reselected.
        if (temporary == null || selectedProfileIsTemporary) {
            setSelectedProfile(temporary, sourceUri = null, isTemporary = temporary != null)
            return true
        }

        // Fresh VPN state is applied before deciding whether a stop is needed.
        val currentVpn = vpnController.refresh().also(::applyVpnState)
        if (!currentVpn.status.isActiveOrError()) {
            setSelectedProfile(temporary, sourceUri = null, isTemporary = true)
            return true
        }

        return when (val stopResult = vpnController.stop()) {
            is VpnControllerResult.Failed -> {
                update { inactiveProfilesStoppedState(stopResult, it) }
                false
            }
            else -> {
                // The VPN state is refreshed after the stop so that the screen reflects it before
                // the temporary profile is selected.
                refreshVpn()
                setSelectedProfile(temporary, sourceUri = null, isTemporary = true)
                true
            }
        }
    }

    private fun updateTemporaryState(provisioning: Boolean) {
        update { temporaryStateUpdate(it, provisioning) }
    }

    private fun temporaryUiState(provisioning: Boolean): FreedomTemporaryAccessState =
        FreedomTemporaryAccessState(
            available = temporaryAccess != null,
            provisioning = provisioning,
            autoConnectConsumed = temporaryAccess?.autoConnectConsumed == true,
            trafficUsedBytes = temporaryAccess?.trafficUsedBytes ?: 0L,
        )

    private fun normalizeTrafficMonth(access: FreedomTemporaryAccess): FreedomTemporaryAccess {
        val month = currentMonth().trim()
        // A blank month from the provider never resets the count.
        if (month.isBlank() || access.trafficMonth == month) return access
        // A new month starts the traffic count from zero.
        return access.copy(
            trafficMonth = month,
            trafficUsedBytes = 0L,
            trafficSessionId = null,
            trafficSessionBytes = 0L,
        )
    }

    /**
     * Adds only the growth of the current session's cumulative rx+tx. Example: stored session 7 at
     * 1000 bytes, then rx 800 and tx 500 in session 7 gives 1300, so 300 is added. A new session
     * id counts its whole cumulative, and a counter that drops adds 0.
     */
    private fun recordTemporaryTraffic(vpnState: app.stop1984.core.vpn.VpnControllerState) {
        val current = temporaryAccess ?: return
        val base = normalizeTrafficMonth(current)
        // Ids of zero or below are treated as missing, so nothing is counted.
        val sessionId = vpnState.trafficSessionId?.takeIf { it > 0L }
        val updated = if (selectedProfileIsTemporary && vpnState.trafficAvailable && sessionId != null) {
            val cumulative = saturatingAdd(vpnState.rxBytes.coerceAtLeast(0L),
                vpnState.txBytes.coerceAtLeast(0L))
            val previous = if (base.trafficSessionId == sessionId) base.trafficSessionBytes else 0L
            val increment = (cumulative - previous).coerceAtLeast(0L)
            base.copy(
                trafficUsedBytes = saturatingAdd(base.trafficUsedBytes, increment),
                trafficSessionId = sessionId,
                trafficSessionBytes = cumulative,
            )
        } else {
            base
        }
        // The month reset alone can also mark usage dirty, even when no traffic is counted.
        if (updated != temporaryAccess) {
            temporaryAccess = updated
            temporaryUsageDirty = true
        }
    }

    private suspend fun persistTemporaryUsage() {
        if (!temporaryUsageDirty) return
        repository.saveTemporaryAccess(temporaryAccess)
        temporaryUsageDirty = false
    }

    /**
     * Acts only while the temporary profile is CONNECTED or CONNECTING. Traffic counts as
     * unavailable only when it is CONNECTED with a named engine that reports no traffic data.
     */
    private suspend fun enforceTemporaryTrafficBoundary() {
        if (!selectedProfileIsTemporary ||
            (state.connectionStatus != app.stop1984.core.vpn.VpnConnectionStatus.CONNECTED &&
                state.connectionStatus != app.stop1984.core.vpn.VpnConnectionStatus.CONNECTING)
        ) {
            return
        }
        val trafficUnavailable = state.connectionStatus ==
                app.stop1984.core.vpn.VpnConnectionStatus.CONNECTED &&
            lastVpnActiveEngine.isNotBlank() &&
            !lastVpnTrafficAvailable
        val quotaExhausted = temporaryQuotaExhausted()
        if (!trafficUnavailable && !quotaExhausted) return
        val stopResult = vpnController.stop()
        applyVpnState(vpnController.refresh())
        // Usage is saved after the stopped state is applied, so the last counted bytes are
        // written.
        persistTemporaryUsage()
        // When both conditions hold, quota exhaustion is the message shown.
        val message = if (quotaExhausted) {
            "Лимит временного доступа исчерпан"
        } else {
            "Учёт временного трафика недоступен"
        }
        update { trafficBoundaryState(it, stopResult, message) }
    }


    /*
     * Holds the Freedom screen state and turns account results, VPN results and user actions into new
     * versions of it. Every change goes through update, which applies a pure reducer from the
     * companion object to the current state and then hands the result to onStateChanged. Account
     * capabilities come from ClientCapabilityPolicy, fed with a cached AccountSummary, the instant it
     * was observed and a clock supplied by the caller. Temporary access and the last VPN error shown
     * are kept in private fields, and the reducers read them back through the controller they are
     * given.
     */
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
        const val MAX_MANAGED_HANDOVER_HEALTH_CHECKS = 30

        /**
         * Orders tunnel types from NAIVE at 0 through SSH at 3; every other type gets 4.
         */
        fun managedHandoverPriority(tunnelType: TunnelType): Int =
            when (tunnelType) {
                TunnelType.NAIVE -> 0
                TunnelType.TRUSTTUNNEL -> 1
                TunnelType.VLESS -> 2
                TunnelType.SSH -> 3
                else -> 4
            }

        /**
         * Healthy requires all three: CONNECTED, a named engine, and available traffic data.
         */
        fun VpnControllerState.isHealthyConnection(): Boolean =
            status == VpnConnectionStatus.CONNECTED &&
                activeEngine.isNotBlank() &&
                trafficAvailable

        /**
         * Combines the server's advertised capabilities with a legacy entitlement built from the
         * subscription. An expiry that toInstantOrNull cannot parse is passed as null.
         */
        private fun evaluateCapabilities(
            summary: AccountSummary,
            legacyObservedAt: Instant,
            now: Instant,
        ): EffectiveClientCapabilities = ClientCapabilityPolicy.evaluate(
            payload = summary.clientCapabilities,
            legacy = LegacyAccountEntitlement(
                isAdmin = summary.isAdmin,
                subscriptionStatus = summary.subscription.status,
                planCode = summary.subscription.planCode,
                observedAt = legacyObservedAt,
                expiresAt = summary.subscription.expiresAt.toInstantOrNull(),
                autoRenew = summary.subscription.autoRenew,
            ),
            now = now,
        )

        /**
         * Only the two counts change. The element type of supported is ignored, and only its size
         * is used.
         */
        private fun applyStoredSnapshot(snapshot: FreedomRepositorySnapshot, supported: List<*>, current: FreedomScreenState): FreedomScreenState = current.copy(
            profilesCount = snapshot.managedProfiles.size,
            importedProfilesCount = supported.size,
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
            account = FreedomAccountState.Loading,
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
                account = FreedomAccountState.Loaded(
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
                profilesCount = summary.profilesCount,
                deviceSessionRecoveryRequired = false,
                lastError = "",
            )
        }

        /**
         * Resets both profile counts to zero, since an unbound device has no account profiles.
         */
        private fun markAccountUnbound(current: FreedomScreenState): FreedomScreenState = current.copy(
            account = FreedomAccountState.Unbound,
            profilesCount = 0,
            importedProfilesCount = 0,
            deviceSessionRecoveryRequired = false,
            lastError = "",
        )

        /**
         * This is the only reducer that sets deviceSessionRecoveryRequired to true. It writes a fixed message
         * into both the failed account state and lastError.
         */
        private fun markAccountKeyRequired(current: FreedomScreenState): FreedomScreenState = current.copy(
            account = FreedomAccountState.Failed("Ключ устройства требует повторного подтверждения"),
            deviceSessionRecoveryRequired = true,
            lastError = "Подтвердите устройство повторно через Telegram",
        )

        /**
         * The caller supplies the capabilities, typically evaluated at the current time. Unlike
         * applyAccountLoaded, this leaves lastError and profilesCount untouched.
         */
        private fun applyCachedAccount(
            summary: AccountSummary,
            capabilities: EffectiveClientCapabilities,
            current: FreedomScreenState,
        ): FreedomScreenState = current.copy(
            account = FreedomAccountState.Loaded(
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
            deviceSessionRecoveryRequired = false,
        )

        /**
         * The account state changes without touching lastError, so an earlier message stays
         * visible.
         */
        private fun markAccountUnreachable(current: FreedomScreenState): FreedomScreenState = current.copy(
            account = FreedomAccountState.Unreachable,
            deviceSessionRecoveryRequired = false,
        )

        /**
         * The result must be AccountFetchResult.Failed, and its message becomes the account state.
         */
        private fun markAccountFailed(result: AccountFetchResult, current: FreedomScreenState): FreedomScreenState = current.copy(
            account = FreedomAccountState.Failed((result as AccountFetchResult.Failed).message),
            deviceSessionRecoveryRequired = false,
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
            connectionStatus = VpnConnectionStatus.CONNECTING,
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
            connectionStatus = VpnConnectionStatus.ERROR,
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
         * Like markAccountUnbound, but deviceSessionRecoveryRequired keeps its current value.
         */
        private fun logoutUnbound(current: FreedomScreenState): FreedomScreenState = current.copy(
            account = FreedomAccountState.Unbound,
            profilesCount = 0,
            importedProfilesCount = 0,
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
            connectionStatus = if (shouldStop) VpnConnectionStatus.DISCONNECTING else VpnConnectionStatus.CONNECTING,
            lastError = "",
        )

        /**
         * The result must be VpnControllerResult.Failed, and its message becomes lastError.
         */
        private fun primaryToggleFailed(result: VpnControllerResult, current: FreedomScreenState): FreedomScreenState = current.copy(
            connectionStatus = VpnConnectionStatus.ERROR,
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
                connectionStatus = vpnState.status,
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
            account = loaded.copy(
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

    /*
     * Builds copies of FreedomScreenState for temporary access, managed handover, rollback and
     * traffic-boundary outcomes, changing only the fields each case needs. It also matches synced
     * profiles to an authority snapshot by managed label and picks which imported profile to sync.
     * Selection reads mutable controller state: the handover, the selected uri and the selected
     * managed label. Cancelling the handover clears that state, persists the change through the
     * repository and then refreshes handover state.
     */
  private fun resetSelectedManagedProfile(state: FreedomScreenState) =
    state.copy(lastError = "")

  /**
   * A null profile empties the name, but a null profile or tunnel type keeps the previous
   * transport label.
   */
  private fun applySelectedProfile(
    profile: Profile?,
    state: FreedomScreenState,
  ) = state.copy(
    activeProfileLabel = profile?.name.orEmpty(),
    transportLabel = profile?.tunnelType?.value ?: state.transportLabel,
  )

  private fun temporaryAccessExpiredState(state: FreedomScreenState) =
    state.copy(lastError = "Лимит временного доступа исчерпан")

  private fun connectingWithTemporaryAccess(state: FreedomScreenState) =
    state.copy(
      connectionStatus = VpnConnectionStatus.CONNECTING,
      temporaryAccess = temporaryUiState(provisioning = true),
      lastError = "",
    )

  private fun temporaryAutoConnectFailed(
    result: VpnControllerResult.Failed,
    state: FreedomScreenState,
  ) = state.copy(
    connectionStatus = VpnConnectionStatus.ERROR,
    temporaryAccess = temporaryUiState(provisioning = false),
    lastError = result.message,
  )

  private fun completeHandoverState(state: FreedomScreenState) =
    state.copy(
      temporaryAccess = temporaryUiState(provisioning = false),
      managedHandoverStatus = FreedomManagedHandoverStatus.NONE,
      lastError = "",
    )

  private fun beginTemporaryRollbackState(state: FreedomScreenState) =
    state.copy(
      lastError = "Управляемое подключение не запустилось; восстанавливаю временный доступ",
    )

  private fun verifyTemporaryRollbackState(state: FreedomScreenState) =
    state.copy(
      lastError = "Управляемое подключение недоступно; временный доступ восстановлен",
    )

  private fun failedHandoverState(
    message: String,
    state: FreedomScreenState,
  ) = state.copy(lastError = message)

  private fun handoverStatusState(
    status: FreedomManagedHandoverStatus,
    state: FreedomScreenState,
  ) = state.copy(managedHandoverStatus = status)

  private fun inactiveProfilesStoppedState(
    stopped: VpnControllerResult.Failed,
    state: FreedomScreenState,
  ) = state.copy(lastError = stopped.message)

  private fun temporaryStateUpdate(
    state: FreedomScreenState,
    provisioningAccess: Boolean,
  ) = state.copy(temporaryAccess = temporaryUiState(provisioningAccess))

  /**
   * Any result other than Failed keeps the current connection status and puts acceptedMessage in
   * the lastError field; Failed forces ERROR and shows its own message.
   */
  private fun trafficBoundaryState(
    state: FreedomScreenState,
    stopped: VpnControllerResult,
    acceptedMessage: String,
  ) = state.copy(
    connectionStatus =
      when (stopped) {
        is VpnControllerResult.Failed -> VpnConnectionStatus.ERROR
        else -> state.connectionStatus
      },
    lastError =
      when (stopped) {
        is VpnControllerResult.Failed -> stopped.message
        else -> acceptedMessage
      },
  )

  // Binds each synced profile to the authority's profile id by managed label; returns null when
  // labels are missing or duplicated on either side.
  private fun reconcileCredentialFreeProfiles(
    profiles: List<SyncedProfile>,
    authority: WindowsTargetOnlySyncSnapshot,
  ): CredentialFreeProfileReconciliation? {
    // associateBy keeps one entry per label, so duplicate labels shrink the map; three authority
    // profiles with two sharing a label give a map of size 2, and null is returned.
    val authorityByLabel = authority.profiles.associateBy { it.managedLabel }
    if (authorityByLabel.size != authority.profiles.size) {
      return null
    }
    // For synced profiles labelled [A, null], the label count is 1 against 2, so null is returned;
    // [A, A] passes that check but the set size is 1, so null is returned too. An empty list
    // passes both checks and gives an empty reconciliation.
    val labels = profiles.mapNotNull { it.managedLabel }
    if (labels.size != profiles.size || labels.toSet().size != profiles.size) {
      return null
    }
    val warnings = mutableListOf<ManagedProfileSyncWarning>()
    val reconciled =
      profiles.map { profile ->
        val label = requireNotNull(profile.managedLabel)
        val authorityProfile = authorityByLabel[label]
        // An unmatched profile is kept with its id cleared, and one warning is added for each
        // unmatched profile, so the same code can appear more than once.
        if (authorityProfile == null) {
          warnings.add(ManagedProfileSyncWarning.PROFILE_NOT_IN_PLAN)
          profile.copy(managedProfileId = null)
        } else {
          profile.copy(managedProfileId = authorityProfile.profileId)
        }
      }
    return CredentialFreeProfileReconciliation(reconciled, warnings)
  }

  // Prefers the handover target, then the selected managed label, then the selected uri,
  // unless the handover failed; otherwise falls back to the highest-priority transport.
  private fun selectManagedProfileForSync(supported: List<ImportedSyncedProfile>): ImportedSyncedProfile? {
    // A FAILED handover skips all three preferences. With no handover, the stage is null, so the
    // block still runs, but the first uri test compares against null.
    if (managedHandover?.stage != ManagedHandoverStage.FAILED) {
      supported
        .firstOrNull { it.source.uri == managedHandover?.targetProfileUri }
        ?.let { return it }
      // A profile without a managed label is matched by its trimmed plain label.
      supported
        .firstOrNull { (it.source.managedLabel ?: it.source.label.trim()) == selectedManagedProfileLabel }
        ?.let { return it }
      supported
        .firstOrNull { it.source.uri == selectedProfileUri }
        ?.let { return it }
    }
    // An empty list gives null; among equal priorities, the first profile wins.
    return supported.minByOrNull { managedHandoverPriority(it.profile.tunnelType) }
  }

  private suspend fun cancelManagedHandoverForInactiveAccount() {
    // With no handover, this returns without saving or refreshing anything.
    if (managedHandover == null) {
      return
    }
    // The in-memory handover is cleared first, then null is persisted, then the state is
    // refreshed.
    managedHandover = null
    repository.saveManagedHandover(null)
    updateManagedHandoverState()
  }

  private fun logTargetOnlySyncWarning(warning: ManagedProfileSyncWarning) {
    // Only the warning's enum name is logged.
    targetOnlySyncLogger("target-only profile sync warning code=${warning.name}")
  }
}


@OptIn(ExperimentalTime::class)
private fun String.toInstantOrNull(): Instant? =
    takeIf { it.isNotBlank() }?.let { value ->
        runCatching { Instant.parse(value) }.getOrNull()
    }

private fun VpnConnectionStatus.isActiveOrError(): Boolean =
    this == VpnConnectionStatus.CONNECTED ||
        this == VpnConnectionStatus.CONNECTING ||
        this == VpnConnectionStatus.DISCONNECTING ||
        this == VpnConnectionStatus.ERROR

// Adds two values, clamping to Long.MAX_VALUE when a positive right operand would overflow.
private fun saturatingAdd(left: Long, right: Long): Long {
    // Example: left = Long.MAX_VALUE - 1 and right = 5 gives Long.MAX_VALUE instead of wrapping to
    // a negative value.
    if (right > 0L && left > Long.MAX_VALUE - right) {
        return Long.MAX_VALUE
    }
    return left + right
}
