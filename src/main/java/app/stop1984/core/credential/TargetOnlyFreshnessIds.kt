/*
 * Pairs a request ID with a 256-bit base64url nonce, rejecting either if it fails its pattern.
 */
package app.stop1984.core.credential

data class TargetOnlyFreshnessIds(
    val requestId: String,
    val requestNonce: String,
) {
    init {
        require(PROFILES_REQUEST_ID.matches(requestId))
        require(BASE64URL_256.matches(requestNonce))
    }
}
