/*
 * Declares a suspending fetch of managed profiles for an authenticated device and binding.
 */
package app.stop1984.core.credential

interface TargetOnlyManagedProfilesApi {

    suspend fun fetch(
        auth: CredentialDeviceAuth,
        binding: ManagedProfilesBinding,
    ): TargetOnlyProfilesResult
}
