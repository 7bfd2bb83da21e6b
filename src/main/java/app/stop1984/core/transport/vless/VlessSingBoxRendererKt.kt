/*
 * Defines file-private put overloads that wrap Boolean and Int values in JsonPrimitive before
 * storing them in a JsonObjectBuilder.
 */
package app.stop1984.core.transport.vless

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

private fun JsonObjectBuilder.put(key: String, value: Boolean) {
  put(key, JsonPrimitive(value))
}

private fun JsonObjectBuilder.put(key: String, value: Int) {
  put(key, JsonPrimitive(value))
}
