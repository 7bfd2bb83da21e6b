/*
 * Holds one credential enrollment in progress and rejects inconsistent state at construction, so
 * every instance has already passed its checks. Approval data comes as a group: with no
 * approvalId, none of the expiry, URL, owner approval or capability may be set; with an
 * approvalId, the expiry and a URL matching its pattern are both required.
 */
package app.stop1984.core.credential

import kotlin.time.Instant

import kotlinx.serialization.json.JsonObject

data class CredentialEnrollmentTransaction(
    val deviceId: String,
    val installationId: String,
    val pendingKeyHandle: String,
    val publicKeySha256: String,
    val idempotencyKey: String,
    val subjectDigest: String,
    val approvalId: String? = null,
    val approvalExpiresAt: Instant? = null,
    val telegramUrl: String? = null,
    val ownerApproval: JsonObject? = null,
    val registerEnrollmentCapability: JsonObject? = null,
    val registerResetReceipt: JsonObject? = null,
) {
    init {
        // Constructed only to validate the subject fields.
        EnrollmentSubject(deviceId, installationId, pendingKeyHandle, publicKeySha256)
        // The length bound is checked before the pattern, so a 65-character key fails even if
        // every character matches.
        require(idempotencyKey.length in 1..64 && REQUEST_ID.matches(idempotencyKey))
        require(BASE64URL_256.matches(subjectDigest))
        if (approvalId == null) {
            require(
                approvalExpiresAt == null &&
                    telegramUrl == null &&
                    ownerApproval == null &&
                    registerEnrollmentCapability == null,
            )
        } else {
            require(APPROVAL_ID.matches(approvalId) && approvalExpiresAt != null && telegramUrl != null)
            require(TELEGRAM_APPROVAL_URL.matches(telegramUrl))
        }
        // Since ownerApproval may only be set when approvalId is set, a capability or reset
        // receipt also implies an approval is present.
        require(registerEnrollmentCapability == null || ownerApproval != null)
        require(registerResetReceipt == null || ownerApproval != null)
    }
}
