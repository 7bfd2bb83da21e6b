/*
 * Wraps a graded capability set with the authority behind it, and derives the final permission
 * checks from both.
 */
package app.stop1984.core.access

data class EffectiveClientCapabilities(
    val authority: CapabilityAuthority,
    val role: AccountRole,
    val capabilities: ClientCapabilities,
    private val revealAuthorityFresh: Boolean
) {
    val canOpenRoom101: Boolean
        get() = authority != CapabilityAuthority.UNKNOWN && capabilities.room101
    /**
     * Only the policy's fresh-verified flag can enable this. unknown() and cached results always
     * hold it false.
     */
    val canRevealManagedSecrets: Boolean
        get() = revealAuthorityFresh && capabilities.viewManagedSecrets

    companion object {
        fun unknown(): EffectiveClientCapabilities {
            val role = AccountRole.STANDARD
            return EffectiveClientCapabilities(
                authority = CapabilityAuthority.UNKNOWN,
                role = role,
                capabilities = capabilityMatrix(role),
                revealAuthorityFresh = false
            )
        }
    }
}
