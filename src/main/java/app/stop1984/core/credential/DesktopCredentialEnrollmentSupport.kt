/*
 * Reads typed fields from a JSON enrollment state object, throwing on any missing or wrongly
 * shaped field instead of coercing it.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

private const val MAX_TRANSACTION_BYTES = 64 * 1024

internal fun JsonObject.strictString(name: String): String {
    val value = this[name] as? JsonPrimitive
        ?: error("Credential enrollment state field is invalid")
    // A JSON null or unquoted value such as 5 fails here.
    require(value.isString)
    return value.content
}

/**
 * Only an absent key yields null; a present JSON null still throws.
 */
internal fun JsonObject.optionalString(name: String): String? =
    if (containsKey(name)) strictString(name) else null

internal fun JsonObject.optionalObject(name: String): JsonObject? =
    if (containsKey(name)) this[name] as? JsonObject
        ?: error("Credential enrollment state field is invalid") else null

// Accepts only unquoted JSON numbers that fit into an Int.
internal fun JsonObject.strictInt(name: String): Int {
    val value = this[name] as? JsonPrimitive
        ?: error("Credential enrollment state field is invalid")
    require(!value.isString)
    // 3000000000 passes the unquoted check, but intOrNull returns null for it, so this throws.
    return value.intOrNull ?: error("Credential enrollment state field is invalid")
}
