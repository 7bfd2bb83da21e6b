/*
 * Holds shield keyset facts; validity uses epoch seconds but last verification uses epoch
 * milliseconds.
 */
package app.stop1984.shared.stopshield

data class StopShieldDetails(
    val keysetVersion: Long,
    val signerId: String,
    val validUntilEpochSeconds: Long,
    val lastVerifiedAtEpochMillis: Long,
    val deviceKeyPresent: Boolean,
)
