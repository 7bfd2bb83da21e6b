/*
 * Strips, compares and restores the credential fields of a Profile through private extensions,
 * each returning a new copy instead of changing the receiver.
 */
package app.stop1984.core.account

import app.stop1984.core.profile.Profile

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
