/*
 * Holds the account session, the selected profile and the managed profiles for the freedom screen,
 * and turns them into read-only views for the UI. Session values come from the constructor. The
 * managed profile maps are keyed by URI and labelled by a separate map, and routing overrides are
 * looked up by label. The getters compute the remaining traffic for temporary access, the origin
 * of the selected profile, its shield subject, and per-profile routing settings. Routing settings
 * are checked through ProfileAccessPolicy against the current account capabilities. State changes
 * reach the UI through the listener registered with setOnStateChanged.
 */
package app.stop1984.shared.logic

import app.stop1984.core.access.ProfileAccessPolicy
import app.stop1984.core.access.ProfileCapabilities
import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.account.AccountApi
import app.stop1984.core.account.AccountSummary
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.credential.WindowsTargetOnlySyncAuthority
import app.stop1984.core.device.DeviceIdProvider
import app.stop1984.core.profile.Profile
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.vpn.VpnController
import app.stop1984.shared.stopshield.StopShieldSubject
import app.stop1984.shared.ui.FreedomScreenState
import kotlin.time.Clock
import kotlin.time.Instant

class FreedomController(
    private val accountApi: AccountApi,
    private val bootstrapApi: BootstrapApi,
    private val vpnController: VpnController,
    private val deviceIdProvider: DeviceIdProvider,
    private val deviceMetadataProvider: DeviceMetadataProvider,
    private val repository: FreedomRepository,
    private val telegramBotUrl: String,
    private val trafficMonthProvider: () -> String,
    initialSession: FreedomAccountSession,
    initialProfile: Profile?,
    private val isManagedProfileSupported: (Profile) -> Boolean,
    private val managedProfilePreflight: (Profile) -> String,
    private val capabilityNowEpochMilliseconds: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val targetOnlySyncAuthority: WindowsTargetOnlySyncAuthority?,
    private val targetOnlyOrchestrationMutex: WindowsTargetOnlyOrchestrationMutex,
    private val targetOnlySyncLogger: (String) -> Unit = {},
    private val profileSyncAllowed: () -> Boolean,
) {
    // Only accountUserId is volatile, so a read from another thread sees its latest write; the
    // other fields have no such guarantee.
    @Volatile
    private var accountUserId: Long? = initialSession.userId
    private var accountToken: String = initialSession.token
    private var accountKnown = false
    private var accountEntitled = false
    private var lifelineChecked = false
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
    private var onStateChanged: (FreedomScreenState) -> Unit = {}

    // The device id is read once, at construction, and never refreshed.
    val deviceId: String = deviceIdProvider.getDeviceId()

    var selectedProfile: Profile? = initialProfile
        private set

    // With no initial profile, the name is empty and the transport falls back to "naive".
    var state: FreedomScreenState = FreedomScreenState(
        selectedProfile = initialProfile?.name.orEmpty(),
        transport = initialProfile?.tunnelType?.value ?: "naive",
    )
        private set

    fun setOnStateChanged(listener: (FreedomScreenState) -> Unit) {
        onStateChanged = listener
    }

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
                    label = selectedManagedProfileLabel,
                )
            }
        }

    val managedProfileRoutingSettings: List<ManagedProfileRoutingSettings>
        get() {
            // Counts how many managed URIs map to each label; labelAmbiguous uses this count.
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
                    accountCapabilities = accountCapabilities,
                    origin = ProfileOrigin.STOP1984_MANAGED,
                    profileCapabilities = ProfileCapabilities.SELECT_ONLY.copy(
                        editDns = profile.managedDnsOverrideAllowed,
                        editSplit = splitEditable,
                        editSplitApps = splitEditable,
                    ),
                )
                ManagedProfileRoutingSettings(
                    profileLabel = label,
                    profileName = profile.name.ifBlank { label },
                    transport = profile.tunnelType,
                    selected = uri == selectedProfileUri,
                    canEditDns = capabilities.editDns,
                    canEditSplitTunneling = capabilities.editSplit,
                    // Set when the label is blank or shared by more than one managed profile.
                    labelAmbiguous = label.isBlank() || labelCounts[label] != 1,
                    override = profileRoutingOverrides[label],
                    capabilities = capabilities,
                )
            }
        }

}
