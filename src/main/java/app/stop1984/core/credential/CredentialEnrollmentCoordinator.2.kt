/*
 * Holds the checks an enrollment flow uses to compare stored state with server data, to validate a
 * signed owner approval strictly, and to sort broker rejections that call for a keyset, challenge
 * or receipt-authority refresh. Failed HTTP and broker results become Retryable or Failed
 * enrollment results tagged with the stage that produced them. The strict JSON readers throw on
 * any missing or mistyped field, so validateApprovedOwnerObject either returns the approval expiry
 * or throws.
 */
package app.stop1984.core.credential

import app.stop1984.core.ipc.IpcV3Recovery
import app.stop1984.core.ipc.IpcV3ResponseData
import kotlin.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonObject

/**
 * True only when each pending-key field the transaction recorded agrees and its subject digest
 * equals the caller's expected digest; purpose, state and key ids are not compared here.
 */
internal fun CredentialEnrollmentTransaction.matches(pending: IpcV3ResponseData.PendingCredentialKey, expectedSubjectDigest: String) = deviceId == pending.deviceId && installationId == pending.installationId && pendingKeyHandle == pending.pendingKeyHandle && publicKeySha256 == pending.publicKeySha256 && subjectDigest == expectedSubjectDigest

/**
 * Stricter than the transaction check: purpose, state, binding, lineage and both key ids must also
 * be equal, so a pending key whose state changed counts as a different identity.
 */
internal fun IpcV3ResponseData.PendingCredentialKey.matchesPendingIdentity(previous: IpcV3ResponseData.PendingCredentialKey) =
    deviceId == previous.deviceId && installationId == previous.installationId &&
        pendingKeyHandle == previous.pendingKeyHandle && purpose == previous.purpose &&
        state == previous.state && publicKey == previous.publicKey &&
        publicKeySha256 == previous.publicKeySha256 &&
        accountDeviceBindingId == previous.accountDeviceBindingId &&
        installationLineageId == previous.installationLineageId &&
        keyId == previous.keyId && previousKeyId == previous.previousKeyId

/**
 * All three must equal the transaction's values, so an approval with the same id but a moved
 * expiry does not match.
 */
internal fun OwnerApprovalStatus.Pending.matches(transaction: CredentialEnrollmentTransaction) =
    approvalId == transaction.approvalId &&
        subjectDigest == transaction.subjectDigest &&
        expiresAt == transaction.approvalExpiresAt

// Checks the signed owner approval envelope field by field and returns its expiry.
fun validateApprovedOwnerObject(approval: JsonObject, subject: JsonObject, approvalId: String, subjectDigest: String): Instant {
    // Set equality rejects both missing and extra keys, here and at each nested level.
    require(approval.keys == setOf("schema_version", "signed_transcript", "signature"))
    require(approval.strictInt("schema_version") == 1)
    val transcript = approval.strictObject("signed_transcript")
    require(transcript.keys == setOf("payload", "signature_algorithm", "signing_key_id"))
    require(transcript.strictString("signature_algorithm") == "Ed25519")
    require(transcript.strictString("signing_key_id").matches(Regex("^psk_[A-Za-z0-9_-]{22}$")))
    // 86 unpadded base64url characters encode 64 bytes, the size of an Ed25519 signature.
    require(approval.strictString("signature").matches(Regex("^[A-Za-z0-9_-]{86}$")))
    val inner = transcript.strictObject("payload")
    require(inner.keys == setOf("schema", "schema_version", "approval_id", "account_id_hash", "authority", "consumption", "subject", "subject_digest", "approved_at", "expires_at"))
    require(inner.strictString("schema") == "stop1984.owner-approval")
    require(inner.strictInt("schema_version") == 1)
    require(inner.strictString("approval_id") == approvalId)
    // The embedded subject must be structurally equal to the caller's subject object, not just
    // carry the same digest.
    require(inner.strictString("account_id_hash").matches(BASE64URL_256)); require(inner.strictString("authority") == "telegram_mini_app_owner"); require(inner.strictString("consumption") == "single_use"); require(inner.strictObject("subject") == subject); require(inner.strictString("subject_digest") == subjectDigest)
    val approvedAt = inner.strictInstant("approved_at")
    val expiresAt = inner.strictInstant("expires_at")
    // The window must be exactly five minutes: approved at 12:00:00Z and expiring at 12:05:00Z
    // passes, while an expiry of 12:04:59Z throws.
    require(expiresAt - approvedAt == 5.toDuration(DurationUnit.MINUTES))
    return expiresAt
}

/**
 * Only a RETRY-recovery rejection with one of the two keyset-validity codes qualifies; the same
 * code with another recovery does not.
 */
private fun CredentialBrokerResult<*>.requiresKeysetRefresh() =
    this is CredentialBrokerResult.Rejected && recovery == IpcV3Recovery.RETRY &&
        code in setOf("PROFILE_KEYSET_EXPIRED", "PROFILE_KEYSET_NOT_YET_VALID")

/**
 * An expired challenge triggers a refresh whatever its recovery value, unlike the keyset codes.
 */
internal fun CredentialBrokerResult<*>.requiresChallengeRefresh() =
    requiresKeysetRefresh() ||
        this is CredentialBrokerResult.Rejected && code == "CREDENTIAL_CHALLENGE_EXPIRED"

internal fun CredentialBrokerResult<*>.requiresReceiptAuthorityRefresh() =
    requiresKeysetRefresh() ||
        this is CredentialBrokerResult.Rejected && code == "CREDENTIAL_RECEIPT_INVALID"

/**
 * One or more characters, so an empty id fails.
 */
internal val REQUEST_ID = Regex("^[A-Za-z0-9._:-]+$")
private const val OWNER_APPROVAL_EXPIRED_CODE = "OWNER_APPROVAL_EXPIRED"
private const val ROLLOUT_ENROLLMENT_NOT_ADMITTED_CODE = "ROLLOUT_ENROLLMENT_NOT_ADMITTED"
/**
 * 43 unpadded base64url characters, which encode 32 bytes.
 */
internal val BASE64URL_256 = Regex("^[A-Za-z0-9_-]{43}$")
internal val APPROVAL_ID = Regex("^apr_[A-Za-z0-9_-]{22}$")
internal val TELEGRAM_APPROVAL_URL = Regex("^https://t\\.me/example_bot\\?start=approve_[A-Za-z0-9_-]{43}$")

/**
 * Callers must pass only non-success results, because a Success throws.
 */
private fun CredentialHttpResult<*>.failure(stage: String): CredentialEnrollmentResult = when (this) {
    CredentialHttpResult.Unreachable -> CredentialEnrollmentResult.Retryable(stage, "NETWORK_UNREACHABLE")
    CredentialHttpResult.InvalidResponse -> CredentialEnrollmentResult.Failed(stage, "INVALID_RESPONSE")
    is CredentialHttpResult.Rejected -> if (retryable) CredentialEnrollmentResult.Retryable(stage, code) else CredentialEnrollmentResult.Failed(stage, code)
    is CredentialHttpResult.Success -> error("successful result cannot be mapped to failure")
}

private fun CredentialBrokerResult<*>.failure(stage: String): CredentialEnrollmentResult = when (this) {
    CredentialBrokerResult.Unavailable -> CredentialEnrollmentResult.Retryable(stage, "SERVICE_UNAVAILABLE")
    CredentialBrokerResult.InvalidResponse -> CredentialEnrollmentResult.Failed(stage, "INVALID_RESPONSE")
    is CredentialBrokerResult.Rejected -> if (retryable || recovery == IpcV3Recovery.RETRY) CredentialEnrollmentResult.Retryable(stage, code) else CredentialEnrollmentResult.Failed(stage, code)
    is CredentialBrokerResult.Success -> error("successful result cannot be mapped to failure")
}

private fun kotlinx.serialization.json.JsonObject.strictString(name: String): String {
    val primitive = this[name] as? kotlinx.serialization.json.JsonPrimitive ?: error("signed owner approval field is invalid")
    require(primitive.isString); return primitive.content
}
private fun kotlinx.serialization.json.JsonObject.strictInt(name: String): Int {
    val primitive = this[name] as? kotlinx.serialization.json.JsonPrimitive ?: error("signed owner approval field is invalid")
    // A quoted "1" fails the isString check and a numeric 1.0 fails toIntOrNull, so only a plain
    // integer literal passes.
    require(!primitive.isString); return primitive.content.toIntOrNull() ?: error("signed owner approval field is invalid")
}
private fun kotlinx.serialization.json.JsonObject.strictObject(name: String) = this[name] as? kotlinx.serialization.json.JsonObject ?: error("signed owner approval object is invalid")
/**
 * The format regex runs before parsing, so offsets and fractional seconds are rejected.
 */
private fun kotlinx.serialization.json.JsonObject.strictInstant(name: String) = strictString(name).also { require(TIMESTAMP.matches(it)) }.let { Instant.parse(it) }
/**
 * Accepts only second-precision UTC with a Z suffix; day and month ranges are checked by digit
 * pattern only.
 */
private val TIMESTAMP = Regex("^[0-9]{4}-(0[1-9]|1[0-2])-([0-2][0-9]|3[01])T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]Z$")
