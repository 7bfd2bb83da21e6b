/*
 * JSON validation helpers for renderer requests and profiles. Each helper checks a key's presence,
 * JSON type and bounds and throws RendererViolation with the caller's error code on any mismatch;
 * otherwise it returns the typed value. Callers choose the code, so one helper can report failures
 * for different sections.
 */
package app.stop1984.core.renderer

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

internal val CORRELATION_ID = Regex("^cor_[A-Za-z0-9_-]{22}$")
internal val MEMBER_ID = Regex("^mem_[A-Za-z0-9_-]{22}$")
internal val UUID = Regex(
    "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
)
internal val TRANSPORTS = setOf("naive", "trust_tunnel", "stun_tls", "vless")

internal fun JsonObject.requireKeys(
    required: Set<String>,
    optional: Set<String> = emptySet(),
    code: RendererErrorCode,
) {
    // The set must match exactly: a missing required key fails, and so does any key in neither
    // set.
    if (!keys.containsAll(required) || keys.any { it !in required && it !in optional }) {
        throw RendererViolation(code)
    }
}

internal fun JsonObject.requireObject(key: String, code: RendererErrorCode): JsonObject =
    this[key] as? JsonObject ?: throw RendererViolation(code)

internal fun JsonObject.requiredString(
    key: String,
    minLength: Int,
    maxLength: Int,
    code: RendererErrorCode = RendererErrorCode.INVALID_REQUEST,
): String {
    val value = this[key] as? JsonPrimitive
        ?: throw RendererViolation(code)
    // Numbers, booleans and null fail the isString test, so 42 is rejected where "42" is expected;
    // length is counted in UTF-16 chars.
    if (!value.isString || value.content.length !in minLength..maxLength) {
        throw RendererViolation(code)
    }
    return value.content
}

internal fun JsonObject.requireStringValue(
    key: String,
    expected: String,
    code: RendererErrorCode,
) {
    // Using expected.length as both bounds makes a wrong-length value fail inside requiredString
    // with the same code.
    if (requiredString(key, expected.length, expected.length, code) != expected) {
        throw RendererViolation(code)
    }
}

internal fun JsonObject.requireInt(
    key: String,
    minimum: Int,
    maximum: Int,
    code: RendererErrorCode,
): Int {
    val primitive = this[key] as? JsonPrimitive
        ?: throw RendererViolation(code)
    // intOrNull would parse the content of "5", so quoted numbers are turned away here.
    if (primitive.isString) {
        throw RendererViolation(code)
    }
    // Fractions such as 3.5, values outside Int and values outside the range all give null and
    // throw.
    return primitive.intOrNull?.takeIf { it in minimum..maximum }
        ?: throw RendererViolation(code)
}

internal fun JsonObject.requireBoolean(
    key: String,
    code: RendererErrorCode,
): Boolean {
    val primitive = this[key] as? JsonPrimitive
        ?: throw RendererViolation(code)
    // The same guard keeps the string "true" from passing as a boolean.
    if (primitive.isString) {
        throw RendererViolation(code)
    }
    return primitive.booleanOrNull
        ?: throw RendererViolation(code)
}

internal fun JsonObject.requireStringList(
    key: String,
    minItems: Int,
    maxItems: Int,
    minLength: Int,
    maxLength: Int,
    code: RendererErrorCode,
): List<String> {
    val array = this[key] as? JsonArray
        ?: throw RendererViolation(code)
    // The count is checked before any element is read.
    if (array.size !in minItems..maxItems) {
        throw RendererViolation(code)
    }
    return array.map { element ->
        (element as? JsonPrimitive)
            ?.takeIf { it.isString && it.content.length in minLength..maxLength }
            ?.content
            ?: throw RendererViolation(code)
    }.also { values ->
        // Duplicate entries are rejected.
        if (values.toSet().size != values.size) {
            // Comparison is exact, so "a" and "A" count as distinct entries.
            throw RendererViolation(code)
        }
    }
}

internal fun JsonObject.requireHost(key: String): String =
    requiredString(key, 1, 253, RendererErrorCode.INVALID_PROFILE)
        .also { value ->
            if (value.any { it <= ' ' || it == '\u007F' }) {
                throw RendererViolation(RendererErrorCode.INVALID_PROFILE)
            }
        }

internal fun JsonObject.requireSecret(key: String): String =
    requiredString(key, 1, 8192, RendererErrorCode.INVALID_PROFILE)

/**
 * An empty string is accepted, but the key must still be present.
 */
internal fun JsonObject.requireOptionalSecret(key: String): String =
    requiredString(key, 0, 8192, RendererErrorCode.INVALID_PROFILE)
