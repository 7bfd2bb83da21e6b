/*
 * Names one device's pairing; pairingStatus and cancelPairing both take it.
 */
package app.stop1984.core.bootstrap

data class PairingStatusRequest(
    val deviceId: String,
    val pairingId: String,
)
