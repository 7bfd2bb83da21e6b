/*
 * Carries a credential registration reply, keeping the profile keyset and challenge as unparsed
 * JSON objects.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

data class CredentialRegisterResponse(
    val installationLineageId: String,
    val pendingKeyHandle: String,
    val keyId: String,
    val profileKeyset: JsonObject,
    val challenge: JsonObject,
)
