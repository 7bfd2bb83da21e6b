/*
 * Holds how Android sync admission sees the Windows target-only authority: an authority-state
 * string, delivery modes, digests, bundle and journal identifiers, and the managed profile
 * entries. The state is a plain string compared against the companion constants. Only the enforced
 * state makes credential-free profiles required.
 */
package app.stop1984.core.credential

/**
 * Android sync-admission view of the Windows target-only authority.
 *
 * The absent case falls back to legacy plaintext delivery.
 */
data class WindowsTargetOnlySyncSnapshot(
    val binding: ManagedProfilesBinding?,
    val authorityState: String,
    val deliveryMode: String,
    val minimumDeliveryMode: String,
    val authorityDigest: String?,
    val bundleId: String?,
    val bundleRevision: Long?,
    val bundleDigest: String?,
    val credentialTargetPlanDigest: String?,
    val credentialTargetEnvelopeDigest: String?,
    val journalSequence: Long?,
    val profiles: List<WindowsTargetOnlySyncProfile>,
) {
    /**
     * True only when authorityState equals "enforced"; prepared, rolled_back, recovered or any
     * other string gives false.
     */
    val credentialFreeProfilesRequired: Boolean
        get() = authorityState == AUTHORITY_ENFORCED

    companion object {
        const val AUTHORITY_ABSENT = "absent"
        const val AUTHORITY_PREPARED = "prepared"
        const val AUTHORITY_ENFORCED = "enforced"
        const val AUTHORITY_ROLLED_BACK = "rolled_back"
        const val AUTHORITY_RECOVERED = "recovered"

        /**
         * Keeps the caller's binding, which may be null, while every digest, bundle and journal
         * field is null and the profile list is empty.
         */
        fun absent(binding: ManagedProfilesBinding?): WindowsTargetOnlySyncSnapshot =
            WindowsTargetOnlySyncSnapshot(
                binding = binding,
                authorityState = AUTHORITY_ABSENT,
                deliveryMode = "legacy_plaintext",
                minimumDeliveryMode = "legacy_plaintext",
                authorityDigest = null,
                bundleId = null,
                bundleRevision = null,
                bundleDigest = null,
                credentialTargetPlanDigest = null,
                credentialTargetEnvelopeDigest = null,
                journalSequence = null,
                profiles = emptyList(),
            )
    }
}
