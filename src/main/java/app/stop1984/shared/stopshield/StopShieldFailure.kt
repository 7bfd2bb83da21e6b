/*
 * Reason a StopShield check failed.
 */
package app.stop1984.shared.stopshield

enum class StopShieldFailure {
    SIGNATURE_INVALID,
    KEYSET_EXPIRED,
    SIGNER_REVOKED,
    DEVICE_KEY_MISSING,
    PROFILE_STALE,
    OTHER,
}
