/*
 * Carries the outcome of a managed-target authority operation: states, delivery modes, authority
 * and bundle digests, bundle revision and journal sequence, with credential-target digests
 * possibly absent.
 */
package app.stop1984.core.ipc

data class ManagedTargetAuthorityResult(
    val operation: String,
    val authorityState: String,
    val deliveryMode: String,
    val minimumDeliveryMode: String,
    val sourceAuthorityDigest: String,
    val targetAuthorityDigest: String,
    val bundleId: String,
    val bundleRevision: Long,
    val bundleDigest: String,
    val credentialTargetPlanDigest: String?,
    val credentialTargetEnvelopeDigest: String?,
    val journalSequence: Long,
)
