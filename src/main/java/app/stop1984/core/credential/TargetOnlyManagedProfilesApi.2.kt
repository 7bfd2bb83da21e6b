/*
 * Repeats of TargetOnlyProfilesRequestContext, TargetOnlyProfilesResponse and TargetOnlyProfilesResult,
 * which have their own files; left out of the build (README-OUT.txt). The parsers that stood here
 * are in TargetOnlyManagedProfilesApi.kt.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

internal data class TargetOnlyProfilesRequestContext(
    val requestId: String,
    val accountJwt: String,
    val accountStateVersion: String,
    val profilesContextVersion: String
) {
    /**
     * The checks run at construction, so every context instance carried into a response has
     * already passed them.
     */
    init {
        require(PROFILES_REQUEST_ID.matches(requestId)) { "request id is invalid" }
        val segments = accountJwt.split(".")
        // Accepts only three non-empty dot-separated segments of base64url characters up to 2,048
        // long. "a.b.c" passes, while "a..c" and "a.b" fail.
        require(
            accountJwt.length <= 2_048 && segments.size == 3 &&
                segments.none(String::isEmpty) &&
                accountJwt.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' || it == '_' }
        ) { "account JWT envelope is invalid" }
        require(BASE64URL_256.matches(accountStateVersion) && BASE64URL_256.matches(profilesContextVersion)) {
            "profiles context is invalid"
        }
    }
}

/**
 * Digest and subject are null only for legacy_plaintext, and `context` is the caller's request
 * context passed through unchanged.
 */
internal data class TargetOnlyProfilesResponse(
    val context: TargetOnlyProfilesRequestContext,
    val canonicalResponse: String,
    val deliveryMode: String,
    val bundleId: String,
    val bundleRevision: Long,
    val accountSubject: String?,
    val credentialTargetEnvelopeDigest: String?,
    val profileKeyset: JsonObject?
)

/**
 * Only the error parser produces these, so success and failure take separate paths.
 */
internal sealed interface TargetOnlyProfilesResult {
    data class Rejected(
        val code: String,
        val retryable: Boolean,
        val recovery: String
    ) : TargetOnlyProfilesResult

    data object InvalidResponse : TargetOnlyProfilesResult
}
