/*
 * Carries a profiles response together with its request context and the raw JCS text.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

class TargetOnlyProfilesResponse(
    val context: TargetOnlyProfilesRequestContext,
    /**
     * Raw JCS profiles.response text.
     */
    val responseJcs: String,
    val deliveryMode: String,
    val bundleId: String,
    val bundleRevision: Long,
    val accountSubject: String?,
    val credentialTargetEnvelopeDigest: String?,
    val profileKeyset: JsonObject? = null,
) {
    /**
     * The account subject and response are masked here, while the context, target digest and
     * keyset are left out entirely.
     */
    override fun toString(): String =
        "TargetOnlyProfilesResponse(deliveryMode=$deliveryMode, bundleId=$bundleId, " +
                "bundleRevision=$bundleRevision, accountSubject=<redacted>, response=<redacted>)"
}
