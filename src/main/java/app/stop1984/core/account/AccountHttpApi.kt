/*
 * Helpers for reading JsonObject fields in two styles. The lenient getters fall back to an empty
 * string, false or 0 when a key is missing or has the wrong type. The required and strict variants
 * throw instead, through require or error. Capability timestamps are validated against a fixed UTC
 * pattern before they are parsed into an Instant.
 */
package app.stop1984.core.account

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Capability keys whose values are booleans.
 */
internal val CLIENT_CAPABILITY_BOOLEAN_KEYS = setOf(
    "room101",
    "create_local_profiles",
    "edit_local_profiles",
    "edit_managed_routing",
    "view_managed_secrets",
    "edit_managed_connection",
    "manage_external_subscriptions"
)

/**
 * The full set of capability keys: the boolean keys plus version, role and three timestamps.
 */
internal val CLIENT_CAPABILITY_KEYS = CLIENT_CAPABILITY_BOOLEAN_KEYS + setOf(
    "version",
    "role",
    "issued_at",
    "verified_until",
    "cache_until"
)

/**
 * Accepts only second precision with a literal Z, so fractional seconds and numeric offsets fail.
 * Day 31 passes the pattern for any month, so parsing can still fail.
 */
private val CAPABILITY_TIMESTAMP = Regex(
    """^[0-9]{4}-(0[1-9]|1[0-2])-([0-2][0-9]|3[01])T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]Z$"""
)

@OptIn(ExperimentalTime::class)
internal fun JsonObject.capabilityInstant(key: String): Instant? {
    // A missing key reads as an empty string, which fails the pattern, so the result is null.
    val raw = string(key)
    if (!CAPABILITY_TIMESTAMP.matches(raw)) return null
    // runCatching turns a calendar-invalid value that passed the pattern into null instead of an
    // exception.
    return runCatching { Instant.parse(raw) }.getOrNull()
}

/**
 * Missing, non-primitive or JSON null values give an empty string. Numbers and booleans give their
 * text.
 */
internal fun JsonObject.string(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

internal fun JsonObject.requiredBoundedString(
    key: String,
    maximumLength: Int = 128,
    countBytes: Boolean = false,
    allowBlank: Boolean = false
): String =
    (this[key] as? JsonPrimitive)?.let { primitive ->
        require(primitive.isString) { "$key must be a string" }
        val value = primitive.content
        val length = if (countBytes) value.encodeToByteArray().size else value.length
        // Rejects empty values (unless allowBlank) and surrounding whitespace, so " ab" fails. With
        // countBytes, the UTF-8 size counts, so "é" has length 2.
        require((length in 1..maximumLength || allowBlank && length == 0) && value == value.trim()) { "$key is invalid" }
        value
    } ?: error("$key is required")

internal fun JsonObject.boolean(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

internal fun JsonObject.obj(key: String): JsonObject? =
    when (val element = this[key]) {
        is JsonObject -> element
        JsonNull, null -> null
        else -> null
    }

/**
 * Lenient: a quoted "5" still reads as 5, unlike strictInt.
 */
internal fun JsonObject.long(key: String): Long =
    (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

/**
 * Throws if the array holds more than maximumItems entries. A missing key or a non-array value
 * gives an empty list.
 */
internal fun JsonObject.boundedArray(key: String, maximumItems: Int): List<JsonElement> {
    val items = (this[key] as? JsonArray)?.toList().orEmpty()
    require(items.size <= maximumItems) { "$key exceeds maximum item count" }
    return items
}

internal fun JsonObject.int(key: String): Int =
    (this[key] as? JsonPrimitive)?.intOrNull ?: 0

// Only non-string primitives count; quoted numbers are rejected.
internal fun JsonObject.strictInt(key: String): Int? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

// Only non-string primitives count; quoted booleans are rejected.
internal fun JsonObject.strictBoolean(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

/**
 * Credential-free profiles must carry exactly the string "managed_envelope". Any other profile
 * must omit the key entirely, and an explicit JSON null also fails.
 */
internal fun JsonObject.profileCredentialSource(credentialFreeProfiles: Boolean): ProfileCredentialSource {
    val element = this["credential_source"]
    if (credentialFreeProfiles) {
        require(element is JsonPrimitive && element.isString && element.content == "managed_envelope") {
            "credential-free profiles require managed envelope source"
        }
        return ProfileCredentialSource.MANAGED_ENVELOPE
    }
    require(element == null) { "legacy profiles must not carry credential source" }
    return ProfileCredentialSource.LEGACY_PLAINTEXT
}

internal fun JsonElement.objectOrNull(): JsonObject? = this as? JsonObject
