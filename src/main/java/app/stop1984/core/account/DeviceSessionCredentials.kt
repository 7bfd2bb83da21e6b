/*
 * Construction throws IllegalArgumentException when the version is not 1 or the token is not
 * exactly 43 base64url characters.
 */
package app.stop1984.core.account

class DeviceSessionCredentials(
    version: Int,
    val token: String,
) {
    // The passed version is not stored; only version 1 is supported.
    val version: Int = 1

    init {
        require(version == 1) { "unsupported device session version" }
        // 32 bytes encoded as unpadded base64url are 43 characters.
        require(token.length == 43 && token.all(::isBase64UrlCharacter)) {
            "device session token must be 32-byte unpadded base64url"
        }
    }

    /**
     * Equality and hash use the fixed version and the token; toString hides the token so it never
     * appears in logs.
     */
    override fun equals(other: Any?): Boolean = other is DeviceSessionCredentials &&
            version == other.version &&
            token == other.token

    override fun hashCode(): Int = 31 * version + token.hashCode()

    override fun toString(): String = "DeviceSessionCredentials(version=$version, token=<redacted>)"
}
