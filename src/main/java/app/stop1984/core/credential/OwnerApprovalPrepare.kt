/*
 * Holds a prepared owner approval with its expiry instant and polling delay in seconds.
 */
package app.stop1984.core.credential

import kotlin.time.Instant

data class OwnerApprovalPrepare(
    val approvalId: String,
    val subjectDigest: String,
    val expiresAt: Instant,
    val telegramUrl: String,
    val pollAfterSeconds: Int,
)
