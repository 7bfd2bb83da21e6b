/*
 * Builds copies of FreedomScreenState for temporary access, managed handover, rollback and
 * traffic-boundary outcomes, changing only the fields each case needs. It also matches synced
 * profiles to an authority snapshot by managed label and picks which imported profile to sync.
 * Selection reads mutable controller state: the handover, the selected uri and the selected
 * managed label. Cancelling the handover clears that state, persists the change through the
 * repository and then refreshes handover state.
 */
package app.stop1984.shared.logic

import app.stop1984.core.account.ImportedSyncedProfile
import app.stop1984.core.account.ManagedProfileSyncWarning
import app.stop1984.core.account.SyncedProfile
import app.stop1984.core.credential.WindowsTargetOnlySyncSnapshot
import app.stop1984.core.profile.Profile
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.shared.ui.FreedomManagedHandoverStatus
import app.stop1984.shared.ui.FreedomScreenState

// Screen-state builders for temporary access, managed handover and traffic boundary updates,
// plus managed profile reconciliation and selection for sync.
class FreedomController(
  private val repository: FreedomRepository,
  private val targetOnlySyncLogger: (String) -> Unit,
) {
  /**
   * Mutable controller state: selectManagedProfileForSync reads the handover and the two
   * selections, and cancelManagedHandoverForInactiveAccount clears the handover.
   */
  private var accountKnown = false
  private var accountEntitled = false
  private var selectedProfileUri: String? = null
  private var selectedManagedProfileLabel: String? = null
  private var managedHandover: FreedomManagedHandover? = null

  private fun resetSelectedManagedProfile(state: FreedomScreenState) =
    state.copy(error = "")

  /**
   * A null profile empties the name, but a null profile or tunnel type keeps the previous
   * transport label.
   */
  private fun applySelectedProfile(
    profile: Profile?,
    state: FreedomScreenState,
  ) = state.copy(
    selectedProfileName = profile?.name.orEmpty(),
    transportLabel = profile?.tunnelType?.value ?: state.transportLabel,
  )

  private fun temporaryAccessExpiredState(state: FreedomScreenState) =
    state.copy(error = "Лимит временного доступа исчерпан")

  private fun connectingWithTemporaryAccess(state: FreedomScreenState) =
    state.copy(
      connectionStatus = VpnConnectionStatus.CONNECTING,
      temporaryAccess = temporaryUiState(provisioning = true),
      error = "",
    )

  private fun temporaryAutoConnectFailed(
    result: VpnControllerResult.Failed,
    state: FreedomScreenState,
  ) = state.copy(
    connectionStatus = VpnConnectionStatus.ERROR,
    temporaryAccess = temporaryUiState(provisioning = false),
    error = result.message,
  )

  private fun completeHandoverState(state: FreedomScreenState) =
    state.copy(
      temporaryAccess = temporaryUiState(provisioning = false),
      managedHandoverStatus = FreedomManagedHandoverStatus.NONE,
      error = "",
    )

  private fun beginTemporaryRollbackState(state: FreedomScreenState) =
    state.copy(
      error = "Управляемое подключение не запустилось; восстанавливаю временный доступ",
    )

  private fun verifyTemporaryRollbackState(state: FreedomScreenState) =
    state.copy(
      error = "Управляемое подключение недоступно; временный доступ восстановлен",
    )

  private fun failedHandoverState(
    message: String,
    state: FreedomScreenState,
  ) = state.copy(error = message)

  private fun handoverStatusState(
    status: FreedomManagedHandoverStatus,
    state: FreedomScreenState,
  ) = state.copy(managedHandoverStatus = status)

  private fun inactiveProfilesStoppedState(
    stopped: VpnControllerResult.Failed,
    state: FreedomScreenState,
  ) = state.copy(error = stopped.message)

  private fun temporaryStateUpdate(
    state: FreedomScreenState,
    provisioningAccess: Boolean,
  ) = state.copy(temporaryAccess = temporaryUiState(provisioningAccess))

  /**
   * Any result other than Failed keeps the current connection status and puts acceptedMessage in
   * the error field; Failed forces ERROR and shows its own message.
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
    error =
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
          profile.copy(profileId = null)
        } else {
          profile.copy(profileId = authorityProfile.profileId)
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
