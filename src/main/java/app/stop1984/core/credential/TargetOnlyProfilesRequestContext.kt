/*
 * Identifies one profiles request. Construction fails unless the id, nonce and authority digest
 * match the shared PROFILES_REQUEST_ID and BASE64URL_256 patterns.
 */
package app.stop1984.core.credential

data class TargetOnlyProfilesRequestContext(
    val requestId: String,
    val requestNonce: String,
    val requestAuthorityDigest: String,
) {
    init {
        require(PROFILES_REQUEST_ID.matches(requestId))
        require(BASE64URL_256.matches(requestNonce))
        require(BASE64URL_256.matches(requestAuthorityDigest))
    }
}
