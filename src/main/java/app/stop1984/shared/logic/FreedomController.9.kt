/*
 * Tracks which VPN profile is selected and the routing overrides for each managed profile, and
 * allows a change only when the matching capability permits it. Managed profiles are keyed by URI,
 * with a parallel map from URI to label. Public operations name a profile by its trimmed label and
 * refuse unless exactly one URI carries that label. Each operation first calls
 * refreshCapabilityAuthority, then persists through the repository, then mirrors the result into
 * the in-memory maps and screen state via update.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.AccountSummary
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.profile.DeviceBindingCheck
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.ProfileCodec
import app.stop1984.core.profile.ProfileParseResult
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.profile.checkDeviceBinding
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.shared.ui.FreedomScreenState
import kotlin.time.Instant

class FreedomController(
    private val repository: FreedomRepository,
) {
    private val deviceId: String = repository.deviceId
    private var managedProfileSources: List<SyncedProfile> = emptyList()
    private var managedProfilesByUri: Map<String, Profile> = emptyMap()
    private var managedProfileLabelsByUri: Map<String, String> = emptyMap()
    private var profileRoutingOverrides: Map<String, ProfileRoutingOverride> = emptyMap()
    private var cachedAccountSummary: AccountSummary? = null
    private var cachedAccountObservedAt: Instant? = null
    /**
     * Only this field is volatile, so only its writes are guaranteed visible to other threads; the
     * other fields have no such guarantee.
     */
    @Volatile
    private var accountUserId: Long? = null
    private var accountToken: String? = null
    private var selectedProfileUri: String? = null
    private var selectedManagedProfileLabel: String? = null
    private var selectedProfileIsTemporary = false
    private var temporaryProfile: Profile? = null
    private var selectedProfile: Profile? = null
    private var state = FreedomScreenState()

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
        val settings = getManagedProfileRoutingSettings().singleOrNull { it.label == normalizedLabel } ?: return false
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
            if (profileOverride != null && !profileOverride.isEmpty()) put(normalizedLabel, profileOverride)
            else remove(normalizedLabel)
        }.toMap()
        update { copy() }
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
        val settings = getManagedProfileRoutingSettings().singleOrNull { it.label == normalizedLabel } ?: return false
        if (!settings.capabilities.select) return false
        val profile = managedProfilesByUri[identity] ?: return false
        // The full source list is saved together with the chosen URI, so the stored selection
        // names the identity rather than the label.
        repository.saveManagedProfiles(managedProfileSources, identity)
        setSelectedProfile(profile, identity, temporary = false)
        update { copy() }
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
        setSelectedProfile(temporaryProfile, selectedProfileUri = null, temporary = temporaryProfile != null)
    }

    /**
     * Keeps the selection fields consistent: the URI is null whenever the profile is null or
     * temporary, and the label is looked up from that URI.
     */
    private fun setSelectedProfile(
        profile: Profile?,
        selectedProfileUri: String?,
        temporary: Boolean = false,
    ) {
        selectedProfile = profile
        this.selectedProfileIsTemporary = profile != null && temporary
        this.selectedProfileUri = if (profile == null || temporary) null else selectedProfileUri
        selectedManagedProfileLabel = this.selectedProfileUri?.let(managedProfileLabelsByUri::get)
        update {
            copy(
                toolActions = applyToolAccess(
                    if (profile?.tunnelType == TunnelType.TRUSTTUNNEL) TrustTunnelFeatures.all() else FeatureAccess(),
                    account,
                ),
            )
        }
    }

    /**
     * Returns null if the URI fails to parse, the tunnel type is not TrustTunnel, or the device
     * binding check rejects this device's id.
     */
    private fun parseTemporaryProfile(temporaryAccess: FreedomTemporaryAccess): Profile? {
        val profileResult = ProfileCodec.parseUri(temporaryAccess.profileUri) as? ProfileParseResult.Success
            ?: return null
        val profile = profileResult.profile
        if (profile.tunnelType != TunnelType.TRUSTTUNNEL) return null
        return when (checkDeviceBinding(profile, deviceId)) {
            DeviceBindingCheck.Accepted -> profile
            is DeviceBindingCheck.Rejected -> null
        }
    }
}
