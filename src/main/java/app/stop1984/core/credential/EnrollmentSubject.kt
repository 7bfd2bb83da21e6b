/*
 * Holds the identifiers an owner approves when a pending credential key is enrolled, checks each
 * one against its format rule on construction, and renders them into a fixed-schema JSON subject.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class EnrollmentSubject(
    val deviceId: String,
    val installationId: String,
    val pendingKeyHandle: String,
    val publicKeySha256: String,
) {
    init {
        requireDeviceId(deviceId)
        requirePattern(installationId, INSTALLATION_ID)
        requirePattern(pendingKeyHandle, PENDING_KEY_HANDLE)
        requirePattern(publicKeySha256, BASE64URL_256)
    }

    /**
     * Schema, purpose, platform and algorithm are constants here, so only the four constructor
     * values differ between subjects.
     */
    fun json(): JsonObject = buildJsonObject {
        put("schema", "stop1984.owner-approval-subject")
        put("schema_version", 1)
        put("purpose", "credential_key_enroll")
        put("device_id", deviceId)
        put("installation_id", installationId)
        put("pending_key_handle", pendingKeyHandle)
        put("platform", "windows")
        put("algorithm", "rsa-oaep-3072-sha256-mgf1-sha256+a256gcm")
        put("public_key_sha256", publicKeySha256)
    }
}
