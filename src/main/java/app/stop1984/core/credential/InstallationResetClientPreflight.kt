/*
 * Decides whether the client may start an installation reset, returning null to allow it or a
 * refusal code otherwise.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData

class InstallationResetClientPreflight(
    private val enrollmentStore: CredentialEnrollmentTransactionStore,
    private val otherWorkPending: () -> Boolean
) {
  /**
   * Refuses when other work is pending, or when a stored enrollment's device, installation or key
   * hash differs from the scope, or when the key state is not active or recovery_required. Any
   * exception yields RESET_CLIENT_STATE_INVALID, and a successful call may clear the stored
   * enrollment.
   */
  fun refusal(scope: IpcV3ResponseData.CredentialResetReadiness): String? =
      try {
        run {
          if (otherWorkPending()) return@run "RESET_CLIENT_WORK_PENDING"

          val enrollment = enrollmentStore.load()
              ?: return@run null
          val activeOrRecovery =
              scope.keyState == "active" || scope.keyState == "recovery_required"
          if (!activeOrRecovery ||
              enrollment.deviceId != scope.deviceId ||
              enrollment.installationId != scope.installationId ||
              enrollment.publicKeySha256 != scope.publicKeySha256) {
            return@run "RESET_CLIENT_WORK_PENDING"
          }

          // A pending enrollment for the same key scope is cleared and the reset is allowed.
          enrollmentStore.clear()
          null
        }
      } catch (e: Exception) {
        "RESET_CLIENT_STATE_INVALID"
      }
}
