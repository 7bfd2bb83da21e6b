/*
 * Reply to a credential request: a challenge to answer or a final receipt.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

sealed interface CredentialChallengeResponse {
    /**
     * Present in both variants, so callers can read it without matching the variant.
     */
    val profileKeyset: JsonObject

    data class Challenge(
        override val profileKeyset: JsonObject,
        val challenge: JsonObject,
    ) : CredentialChallengeResponse

    data class Receipt(
        override val profileKeyset: JsonObject,
        val receipt: JsonObject,
    ) : CredentialChallengeResponse
}
