/*
 * Declares a suspending fetch of managed profiles for one binding under device authentication.
 */
package app.stop1984.core.credential

interface ManagedProfilesApi {
  suspend fun fetch(
    auth: CredentialDeviceAuth,
    binding: ManagedProfilesBinding,
  ): ManagedProfilesResult
}
