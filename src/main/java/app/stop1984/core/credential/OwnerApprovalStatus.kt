/*
 * Models an owner approval result as three variants, each keeping the approval id and subject
 * digest so a result can be matched to its request.
 */
package app.stop1984.core.credential

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

sealed interface OwnerApprovalStatus {
    val approvalId: String
    val subjectDigest: String

    /**
     * Approval still open, with its expiry and a wait in seconds before polling again.
     */
    data class Pending(
        override val approvalId: String,
        override val subjectDigest: String,
        val expiresAt: Instant,
        val pollAfterSeconds: Int,
    ) : OwnerApprovalStatus

    data class Approved(
        override val approvalId: String,
        override val subjectDigest: String,
        val profileKeyset: JsonObject,
        val ownerApproval: JsonObject,
    ) : OwnerApprovalStatus

    /**
     * Any other end state, kept as a plain string.
     */
    data class Terminal(
        override val approvalId: String,
        override val subjectDigest: String,
        val state: String,
    ) : OwnerApprovalStatus
}
