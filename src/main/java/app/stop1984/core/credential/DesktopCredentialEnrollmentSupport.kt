/*
 * Reads typed fields from a JSON enrollment state object, throwing on any missing or wrongly
 * shaped field instead of coercing it.
 */
package app.stop1984.core.credential

import kotlinx.serialization.json.JsonObject

internal const val MAX_TRANSACTION_BYTES = 64 * 1024

internal fun JsonObject.optionalObject(name: String): JsonObject? =
    if (containsKey(name)) this[name] as? JsonObject
        ?: error("Credential enrollment state field is invalid") else null
