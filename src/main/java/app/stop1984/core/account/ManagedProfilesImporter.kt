/*
 * Strips, compares and restores the credential fields of a Profile through private extensions,
 * each returning a new copy instead of changing the receiver.
 * ManagedProfilesImporter parses synced profile URIs into Profiles; credential-free (managed
 * envelope) profiles lose any secrets their URI carries and keep those of the existing profile
 * with the same connection.
 */
package app.stop1984.core.account

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.ProfileCodec
import app.stop1984.core.profile.ProfileParseResult
import app.stop1984.core.profile.TunnelType

data class ManagedProfilesImportResult(
    val imported: List<ImportedSyncedProfile>,
    val rejected: List<RejectedSyncedProfile>,
)

object ManagedProfilesImporter {
    fun import(
        profiles: List<SyncedProfile>,
        existing: List<SyncedProfile> = emptyList(),
        allowVless: Boolean = true,
    ): ManagedProfilesImportResult {
        val existingProfiles = existing.mapNotNull { (ProfileCodec.parseUri(it.uri) as? ProfileParseResult.Success)?.profile }
        val imported = mutableListOf<ImportedSyncedProfile>()
        val rejected = mutableListOf<RejectedSyncedProfile>()
        for (source in profiles) {
            when (val parsed = ProfileCodec.parseUri(source.uri)) {
                is ProfileParseResult.Error ->
                    rejected += RejectedSyncedProfile(source, parsed.message, ManagedProfileImportRejectionCode.PROFILE_PARSE_FAILED)
                is ProfileParseResult.Success -> if (!allowVless && parsed.profile.tunnelType == TunnelType.VLESS) {
                    rejected += RejectedSyncedProfile(source, "VLESS profiles are not allowed", ManagedProfileImportRejectionCode.VLESS_NOT_ALLOWED)
                } else {
                    val preserved = if (source.credentialSource == ProfileCredentialSource.MANAGED_ENVELOPE) {
                        preserveManagedSecrets(parsed.profile, existingProfiles)
                    } else {
                        ManagedSecretPreservation(parsed.profile)
                    }
                    imported += ImportedSyncedProfile(source, preserved.profile, parsed.warnings, listOfNotNull(preserved.warning))
                }
            }
        }
        return ManagedProfilesImportResult(imported, rejected)
    }

    // Secrets in a credential-free URI are dropped with a warning; an existing profile for the same
    // connection lends its secrets instead.
    private fun preserveManagedSecrets(profile: Profile, existing: List<Profile>): ManagedSecretPreservation {
        val stripped = profile.withoutManagedSecrets()
        val identity = profile.credentialFreeConnectionIdentity()
        val match = existing.firstOrNull { it.credentialFreeConnectionIdentity() == identity }
        return ManagedSecretPreservation(
            profile = match?.let { stripped.copyManagedSecretsFrom(it) } ?: stripped,
            warning = ManagedProfileSyncWarning.MANAGED_SECRETS_DISCARDED.takeIf { stripped != profile },
        )
    }
}

/**
 * Socks credentials become null and every other listed field becomes an empty string; this field
 * set must stay in step with copyManagedSecretsFrom.
 */
private fun Profile.withoutManagedSecrets(): Profile {
    return copy(
        socksUsername = null,
        socksPassword = null,
        sshUsername = "",
        sshPassword = "",
        sshPrivateKey = "",
        sshKeyPassphrase = "",
        torBridgeLines = "",
        naiveUsername = "",
        naivePassword = "",
        lockPasswordHash = "",
        sshPayload = "",
        vlessUuid = "",
        trustTunnelUsername = "",
        trustTunnelPassword = "",
    )
}

// Identity used to compare connections while ignoring secrets and the display name.
private fun Profile.credentialFreeConnectionIdentity(): Profile {
    return withoutManagedSecrets().copy(
        name = "",
    )
}

/**
 * Overwrites exactly the fields that withoutManagedSecrets clears with the source's values,
 * keeping the receiver's name and connection settings.
 */
private fun Profile.copyManagedSecretsFrom(source: Profile): Profile {
    return copy(
        socksUsername = source.socksUsername,
        socksPassword = source.socksPassword,
        sshUsername = source.sshUsername,
        sshPassword = source.sshPassword,
        sshPrivateKey = source.sshPrivateKey,
        sshKeyPassphrase = source.sshKeyPassphrase,
        torBridgeLines = source.torBridgeLines,
        naiveUsername = source.naiveUsername,
        naivePassword = source.naivePassword,
        lockPasswordHash = source.lockPasswordHash,
        sshPayload = source.sshPayload,
        vlessUuid = source.vlessUuid,
        trustTunnelUsername = source.trustTunnelUsername,
        trustTunnelPassword = source.trustTunnelPassword,
    )
}
