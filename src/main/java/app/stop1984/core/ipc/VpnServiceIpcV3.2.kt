/*
 * Checks fields of JSON objects read from the VPN service IPC, version 3, for type and shape
 * before they are used. Precompiled regexes fix each identifier's shape, and string sets fix the
 * allowed enum values. Each JsonObject extension reads one field and throws through require or
 * error when the field is missing, has the wrong JSON type, or does not match. Nullable readers
 * need the key to be present but accept an explicit JSON null. Optional readers accept a missing
 * key but still reject null. requireKeys checks an object's whole key set.
 */
package app.stop1984.core.ipc

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

private val REQUEST_ID_V3 = Regex("^[A-Za-z0-9._:-]+$")
private val DEVICE_ID = Regex("^[A-Za-z0-9._:-]+$")
/**
 * Prefixed identifiers like this one need exactly 22 base64url characters after the prefix, so
 * "con_" plus 22 characters always gives 26 characters in total.
 */
private val CONNECTION_ID = Regex("^con_[A-Za-z0-9_-]{22}$")
private val MEMBER_ID = Regex("^mem_[A-Za-z0-9_-]{22}$")
private val INSTALLATION_ID = Regex("^ins_[A-Za-z0-9_-]{22}$")
private val MANAGED_TARGET_PROFILE_ID = Regex("^[A-Za-z0-9_.:#-]{1,128}$")
private val INSTALLATION_LINEAGE_ID = Regex("^ilg_[A-Za-z0-9_-]{22}$")
private val PENDING_KEY_HANDLE = Regex("^pkh_[A-Za-z0-9_-]{22}$")
private val ENROLLMENT_HANDOFF_ID = Regex("^reh_[A-Za-z0-9_-]{22}$")
private val KEY_ID = Regex("^key_[A-Za-z0-9_-]{22}$")
private val CHALLENGE_ID = Regex("^chl_[A-Za-z0-9_-]{22}$")
private val TRANSITION_ID = Regex("^trs_[A-Za-z0-9_-]{22}$")
private val BUNDLE_ID = Regex("^bnd_[A-Za-z0-9_-]{22}$")
private val ACCOUNT_DEVICE_BINDING_ID = Regex("^adb_[A-Za-z0-9_-]{22}$")
private val PROFILES_REQUEST_ID = Regex("^pfr_[A-Za-z0-9_-]{22}$")
private val PROFILE_ID = Regex("^[A-Za-z0-9._:-]{1,128}$")
private val ACCOUNT_SUBJECT = Regex("^[A-Za-z0-9._:-]{1,64}$")
private val PROFILE_SIGNING_KEY_ID = Regex("^psk_[A-Za-z0-9_-]{22}$")
/**
 * A 32-byte value in unpadded base64url is exactly 43 characters long.
 */
private val BASE64URL_256 = Regex("^[A-Za-z0-9_-]{43}$")
private val BASE64URL = Regex("^[A-Za-z0-9_-]+$")
private val ERROR_CODE = Regex("^[A-Z][A-Z0-9_]{2,63}$")
private val CORRELATION_ID = Regex("^cor_[A-Za-z0-9_-]{22}$")
/**
 * Allows "0" or up to 20 digits with no leading zero, which is enough for the largest ULong.
 * requiredUnsignedLong turns down 20-digit values above that limit when toULongOrNull fails.
 */
private val UNSIGNED_DECIMAL = Regex("^(0|[1-9][0-9]{0,19})$")
/**
 * Allows up to 19 digits. A 19-digit value above Long.MAX_VALUE still matches, so
 * optionalPositiveLongString rejects it when toLongOrNull returns null.
 */
private val POSITIVE_DECIMAL = Regex("^[1-9][0-9]{0,18}$")
private val ROLLOUT_ADMISSION_KINDS = setOf("enrollment", "prepare", "enforce")
private val MANAGED_TARGET_ONLINE_OPERATIONS = setOf(
    "prepared",
    "enforced",
    "repackaged",
    "refreshed",
    "recovered",
    "reconciled",
)
/**
 * Result operations are every online operation plus "idempotent" and "rolled_back".
 */
private val MANAGED_TARGET_RESULT_OPERATIONS =
    MANAGED_TARGET_ONLINE_OPERATIONS + setOf("idempotent", "rolled_back")
private val MANAGED_TARGET_AUTHORITY_STATES = setOf(
    "absent",
    "prepared",
    "enforced",
    "rolled_back",
    "recovered",
)
private val MANAGED_TARGET_DELIVERY_MODES = setOf(
    "legacy_plaintext",
    "envelope_prepared",
    "envelope_enforced",
)

/**
 * The regex has no upper bound, so the explicit length check limits identifiers to 64 characters.
 */
private fun String.requireRequestId(): String {
    require(isNotEmpty() && length <= 64 && REQUEST_ID_V3.matches(this)) {
        "VPN service request identifier is invalid"
    }
    return this
}

private fun String.requireDeviceId(): String {
    require(isNotEmpty() && length <= 128 && DEVICE_ID.matches(this)) {
        "VPN service device identifier is invalid"
    }
    return this
}

/**
 * Every required key must be present, and no key may fall outside required ∪ optional. With
 * required {a} and optional {b}: {a,b} passes, {b} fails, and {a,c} fails.
 */
private fun JsonObject.requireKeys(required: Set<String>, optional: Set<String> = emptySet()) {
    require(keys.containsAll(required) && keys.all { it in required || it in optional }) {
        "VPN service response fields are invalid"
    }
}

private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name]?.let { element -> runCatching { element.jsonObject }.getOrNull() }
        ?: error("VPN service response object is invalid")

private fun JsonObject.requiredArray(name: String): JsonArray =
    this[name] as? JsonArray ?: error("VPN service response array is invalid")

private fun JsonObject.requiredString(name: String): String {
    val primitive = this[name] as? JsonPrimitive ?: error("VPN service response string is invalid")
    // isString tells a quoted "5" from a bare 5, so JSON numbers and booleans are rejected.
    // JsonNull is a primitive with isString false, so it fails here too.
    require(primitive.isString) { "VPN service response string is invalid" }
    return primitive.content
}

private fun JsonObject.requiredNullableString(name: String): String? {
    val element = this[name] ?: error("VPN service response field is missing")
    // The identity check works because JsonNull is a singleton object.
    if (element === JsonNull) return null
    return requiredString(name)
}

private fun JsonObject.requiredPattern(name: String, pattern: Regex): String =
    requiredString(name).also { require(pattern.matches(it)) { "VPN service response identifier is invalid" } }

private fun JsonObject.requiredNullablePattern(name: String, pattern: Regex): String? {
    val element = this[name] ?: error("VPN service response field is missing")
    if (element === JsonNull) return null
    return requiredPattern(name, pattern)
}

private fun JsonObject.requiredAuthorityState(): String =
    requiredString("authority_state").also { require(it in MANAGED_TARGET_AUTHORITY_STATES) }

private fun JsonObject.requiredDeliveryMode(name: String): String =
    requiredString(name).also { require(it in MANAGED_TARGET_DELIVERY_MODES) }

private fun JsonObject.requiredNonNegativeLong(name: String): Long {
    val primitive = this[name] as? JsonPrimitive ?: error("VPN service response integer is invalid")
    // Rejects quoted numbers. longOrNull then returns null for fractions or out-of-range values,
    // and takeIf rejects negatives.
    require(!primitive.isString) { "VPN service response integer is invalid" }
    return primitive.longOrNull?.takeIf { it >= 0 } ?: error("VPN service response integer is invalid")
}

private fun JsonObject.requiredNullableNonNegativeLong(name: String): Long? {
    val element = this[name] ?: error("VPN service response field is missing")
    if (element === JsonNull) return null
    return requiredNonNegativeLong(name)
}

private fun JsonObject.requiredPositiveLong(name: String): Long =
    requiredNonNegativeLong(name).takeIf { it > 0 } ?: error("VPN service response integer is invalid")

/**
 * A missing key gives null. A present key must hold a string of digits: "42" gives 42, while "0"
 * and "042" fail the regex.
 */
private fun JsonObject.optionalPositiveLongString(name: String): Long? {
    if (name !in this) return null
    val text = requiredString(name)
    require(POSITIVE_DECIMAL.matches(text)) { "VPN service traffic session is invalid" }
    return text.toLongOrNull()?.takeIf { it > 0 } ?: error("VPN service traffic session is invalid")
}

// Counters above Long.MAX_VALUE are clamped rather than rejected.
private fun JsonObject.requiredUnsignedLong(name: String): Long {
    val text = requiredString(name)
    require(UNSIGNED_DECIMAL.matches(text)) { "VPN service traffic counter is invalid" }
    val value = text.toULongOrNull() ?: error("VPN service traffic counter is invalid")
    // "18446744073709551615" passes the regex and toULongOrNull, then is clamped to
    // 9223372036854775807.
    return value.coerceAtMost(Long.MAX_VALUE.toULong()).toLong()
}

private fun JsonObject.requiredInt(name: String): Int {
    val primitive = this[name] as? JsonPrimitive ?: error("VPN service response integer is invalid")
    require(!primitive.isString) { "VPN service response integer is invalid" }
    // intOrNull returns null for values outside the Int range, and these raise the error.
    return primitive.intOrNull ?: error("VPN service response integer is invalid")
}

private fun JsonObject.requiredBoolean(name: String): Boolean {
    val primitive = this[name] as? JsonPrimitive ?: error("VPN service response boolean is invalid")
    require(!primitive.isString) { "VPN service response boolean is invalid" }
    return primitive.booleanOrNull ?: error("VPN service response boolean is invalid")
}

/**
 * Unlike requiredNullableString, a missing key gives null here, but a present JSON null still
 * fails in requiredString.
 */
private fun JsonObject.optionalString(name: String): String? =
    if (name in this) requiredString(name) else null

private fun JsonObject.optionalPattern(name: String, pattern: Regex): String? =
    if (name in this) requiredPattern(name, pattern) else null
