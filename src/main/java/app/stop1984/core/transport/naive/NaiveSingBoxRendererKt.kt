/*
 * Int and Boolean overloads of JsonObjectBuilder.put that wrap the value in a JsonPrimitive; being
 * private, they are visible only in this file.
 */
package app.stop1984.core.transport.naive

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

private fun JsonObjectBuilder.put(name: String, value: Int) {
    put(name, JsonPrimitive(value))
}

private fun JsonObjectBuilder.put(name: String, value: Boolean) {
    put(name, JsonPrimitive(value))
}
