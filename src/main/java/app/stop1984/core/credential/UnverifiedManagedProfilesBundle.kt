/*
 * Keeps a bundle's JSON text beside its preview fields. Every call reparses that text with a
 * duplicate-key check, either to read the profile keyset or to compute a payload digest.
 */
package app.stop1984.core.credential

import app.stop1984.core.json.StrictJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class UnverifiedManagedProfilesBundle(
    private val canonicalBundle: String,
    val bundleId: String,
    val bundleRevision: Long,
    val deliveryMode: String,
    val transitionId: String?,
    val connections: List<ManagedConnectionPreview>,
) {
    internal fun bundleJson(): JsonObject {
        StrictJson.requireUniqueFields(canonicalBundle)
        return Json.parseToJsonElement(canonicalBundle) as JsonObject
    }

    /**
     * Any step on this path that is missing or is not an object throws.
     */
    internal fun profileKeysetJson(): JsonObject =
        bundleJson().getValue("signed_transcript").jsonObject.getValue("payload").jsonObject
            .getValue("profile_keyset").jsonObject

    /**
     * Hashes canonicalPhase9Json of the payload rather than the raw bundle text, and the result
     * must match PROFILES_DIGEST or require throws.
     */
    internal fun bundlePayloadDigest(digest: ManagedTransitionDigest): String {
        val value = digest.sha256Base64Url(
            canonicalPhase9Json(
                bundleJson().getValue("signed_transcript").jsonObject.getValue("payload").jsonObject,
            ).encodeToByteArray(),
        )
        require(PROFILES_DIGEST.matches(value))
        return value
    }

    /**
     * Shows only the number of connections, and leaves out transitionId and the bundle text.
     */
    override fun toString(): String =
        "UnverifiedManagedProfilesBundle(" +
            "bundleId=$bundleId," +
            " bundleRevision=$bundleRevision," +
            " deliveryMode=$deliveryMode," +
            " connections=${connections.size}," +
            " bundle=<redacted>)"
}
