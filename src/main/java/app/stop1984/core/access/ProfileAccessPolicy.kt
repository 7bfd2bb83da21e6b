/*
 * Narrows a profile's declared capabilities to what the account may actually do, choosing rules by
 * the profile's origin. Every branch either returns declared, ANDs each flag with declared, or
 * clears flags, so the result never grants a flag that declared lacks.
 */
package app.stop1984.core.access

object ProfileAccessPolicy {
    fun evaluate(
        account: EffectiveClientCapabilities,
        origin: ProfileOrigin,
        declared: ProfileCapabilities,
        localAppOnlyEligible: Boolean = true,
    ): ProfileCapabilities = when (origin) {
        // Managed profiles keep select as declared. DNS, split and LAN-bypass edits need
        // editManagedRouting. Connection edits and delete also need VERIFIED authority. Viewing
        // secrets and export depend on canRevealManagedSecrets.
        ProfileOrigin.STOP1984_MANAGED -> ProfileCapabilities(
            select = declared.select,
            editDns = declared.editDns && account.capabilities.editManagedRouting,
            editSplit = declared.editSplit && account.capabilities.editManagedRouting,
            editLanBypass = declared.editLanBypass && account.capabilities.editManagedRouting,
            viewSecrets = declared.viewSecrets && account.canRevealManagedSecrets,
            editConnection = declared.editConnection &&
                account.authority == CapabilityAuthority.VERIFIED &&
                account.capabilities.editManagedConnection,
            delete = declared.delete &&
                account.authority == CapabilityAuthority.VERIFIED &&
                account.capabilities.editManagedConnection,
            export = declared.export && account.canRevealManagedSecrets,
        )
        // A local profile passes through unchanged only when all four checks hold. For example, a
        // STANDARD role with VERIFIED authority still falls to the else branch.
        ProfileOrigin.USER_LOCAL -> if (
            localAppOnlyEligible &&
            account.authority != CapabilityAuthority.UNKNOWN &&
            account.role != AccountRole.STANDARD &&
            account.capabilities.editLocalProfiles
        ) {
            declared
        } else {
            // Every flag is false, including select, so an ineligible local profile cannot even be
            // chosen.
            ProfileCapabilities.SELECT_ONLY.copy(select = false)
        }
        // An external subscription keeps its declared flags only under VERIFIED authority with
        // manageExternalSubscriptions; otherwise only the declared select survives.
        ProfileOrigin.EXTERNAL_SUBSCRIPTION -> if (
            account.authority == CapabilityAuthority.VERIFIED &&
            account.capabilities.manageExternalSubscriptions
        ) {
            declared
        } else {
            ProfileCapabilities.SELECT_ONLY.copy(select = declared.select)
        }
        // A temporary profile never keeps more than its declared select, whatever the account
        // allows.
        ProfileOrigin.TEMPORARY -> ProfileCapabilities.SELECT_ONLY.copy(select = declared.select)
    }
}
