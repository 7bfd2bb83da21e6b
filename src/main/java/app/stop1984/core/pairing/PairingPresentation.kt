/*
 * Everything a user needs to finish pairing: short code, QR payload and Telegram link, with the
 * expiry and how many seconds to wait before the next poll.
 */
package app.stop1984.core.pairing

data class PairingPresentation(
    val pairingId: String,
    val status: PairingStatus,
    val shortCode: String,
    val qrPayload: String,
    val telegramUrl: String,
    val expiresAt: String,
    val pollAfterSeconds: Int,
) {
    // QR payload and Telegram link are kept out of logs.
    override fun toString(): String =
        "PairingPresentation(pairingId=$pairingId, status=$status, shortCode=$shortCode, " +
            "qrPayload=<redacted>, telegramUrl=<redacted>, expiresAt=$expiresAt, " +
            "pollAfterSeconds=$pollAfterSeconds)"
}
