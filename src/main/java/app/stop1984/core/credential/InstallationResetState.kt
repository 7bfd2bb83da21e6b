/*
 * Holds a serializable snapshot of an installation credential reset as it moves through phases,
 * and its init block rejects any field combination that doesn't fit the current phase. PREPARE,
 * OWNER and FINALIZE carry auth plus a canonical request, while any other phase carries a receipt
 * instead. Every phase except PREPARE needs approval data, and only REPLACEMENT and COMPLETE have
 * a new installation id. Constructing or decoding an inconsistent record throws
 * IllegalArgumentException instead of yielding a partial state.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.json.StrictJson
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
data class InstallationResetState(
    val version: Int,
    val phase: InstallationResetPhase,
    val previousAccountId: Long,
    val targetAccountId: Long,
    val scope: IpcV3ResponseData.CredentialResetReadiness,
    val idempotencyKey: String,
    val subjectDigest: String,
    val auth: JsonObject?,
    val request: String?,
    val approvalId: String?,
    val approvalExpiresAt: String?,
    val telegramUrl: String?,
    val receipt: JsonObject?,
    val replacementInstallationId: String?,
    val nextAttemptAt: String?,
    val failures: Int,
) {
    init {
        // Only format version 1 is accepted, and both account ids must be positive and, per the
        // next check, different.
        require(version == 1 && previousAccountId > 0 && targetAccountId > 0)
        require(previousAccountId != targetAccountId)
        require(idempotencyKey.matches(Regex("[A-Za-z0-9._:-]{1,64}")))
        require(subjectDigest.matches(Regex("[A-Za-z0-9_-]{43}")))
        require(failures in 0..6)
        // The receipt limit is measured on its canonical JSON encoding in UTF-8 bytes, not on the
        // raw input.
        receipt?.let { require(canonicalPhase9Json(it).encodeToByteArray().size <= 16_384) }
        // Parsing only validates the timestamp and the result is discarded, so a malformed value
        // throws.
        nextAttemptAt?.let { Instant.parse(it) }
        when (phase) {
            InstallationResetPhase.PREPARE,
            InstallationResetPhase.OWNER,
            InstallationResetPhase.FINALIZE,
            -> {
                // Early phases still hold auth and request and have neither a receipt nor a
                // replacement id yet.
                require(auth != null && request != null && receipt == null && replacementInstallationId == null)
                require(request.encodeToByteArray().size <= 65_536)
                StrictJson.requireUniqueFields(request)
                // The stored request must already be in canonical form.
                require(canonicalPhase9Json(Json.parseToJsonElement(request)) == request)
            }
            else -> require(auth == null && request == null && receipt != null)
        }
        if (phase == InstallationResetPhase.PREPARE) require(
            approvalId == null && approvalExpiresAt == null && telegramUrl == null,
        ) else {
            require(approvalId != null && approvalId.matches(Regex("apr_[A-Za-z0-9_-]{22}")))
            require(approvalExpiresAt != null && telegramUrl != null)
            Instant.parse(approvalExpiresAt)
            require(telegramUrl.matches(Regex("https://t\\.me/stop1984_bot\\?start=approve_[A-Za-z0-9_-]{43}")))
        }
        if (phase == InstallationResetPhase.REPLACEMENT || phase == InstallationResetPhase.COMPLETE) {
            require(replacementInstallationId != null && replacementInstallationId.matches(Regex("ins_[A-Za-z0-9_-]{22}")))
            require(replacementInstallationId != scope.installationId)
        } else {
            require(replacementInstallationId == null)
        }
    }

    /**
     * Only the phase is printed, which keeps ids, keys, auth and URLs out of logs.
     */
    override fun toString(): String = "InstallationResetState(phase=$phase, intent=<redacted>)"
}
