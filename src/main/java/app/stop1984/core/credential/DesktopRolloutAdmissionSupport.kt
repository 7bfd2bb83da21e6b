/*
 * Provides reading helpers for rollout admission state held in JSON objects, with rollout-specific
 * error messages. Callers check the exact key set first and then read each field with a getter
 * that throws when the field is missing or has the wrong JSON type.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal const val MAX_ROLLOUT_TRANSACTION_BYTES = 256 * 1024

/**
 * Passes only if every required key is present and no key falls outside required plus optional.
 */
internal fun JsonObject.requireRolloutStoreKeys(required: Set<String>, optional: Set<String> = emptySet()) {
    require(keys.containsAll(required) && keys.all { it in required || it in optional }) {
        "Rollout admission state fields are invalid"
    }
}

internal fun JsonObject.rolloutStoreString(name: String): String {
    val primitive = get(name) as? JsonPrimitive ?: error("Rollout admission state field is invalid")
    require(primitive.isString)
    return primitive.content
}

internal fun JsonObject.optionalRolloutStoreObject(name: String): JsonObject? =
    if (containsKey(name)) get(name) as? JsonObject ?: error("Rollout admission state field is invalid") else null

internal fun JsonObject.rolloutStoreInt(name: String): Int {
    val primitive = get(name) as? JsonPrimitive ?: error("Rollout admission state field is invalid")
    // Quoted numbers are rejected, and intOrNull then rejects fractions, out-of-range values and
    // JSON null.
    require(!primitive.isString)
    return primitive.intOrNull ?: error("Rollout admission state field is invalid")
}
