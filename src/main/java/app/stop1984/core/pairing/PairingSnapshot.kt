/*
 * Backend status reply for a pairing. The coordinator reads only pairingId and status, and the
 * other fields appear only in toString.
 */
package app.stop1984.core.pairing

data class PairingSnapshot(
    val pairingId: String,
    val status: PairingStatus,
    private val expiresAt: String,
    private val pollAfterSeconds: Int,
) {
    override fun toString(): String =
        "PairingSnapshot(pairingId=$pairingId, status=$status, expiresAt=$expiresAt, " +
            "pollAfterSeconds=$pollAfterSeconds)"
}
