/*
 * Converts InstallationResetState to and from JSON. Decoding requires 1 to 131,072 UTF-8 bytes and
 * runs StrictJson.requireUniqueFields first. Unknown keys fail, and encoding writes defaults and
 * explicit nulls.
 */
package app.stop1984.core.credential

import app.stop1984.core.json.StrictJson

import kotlinx.serialization.json.Json

object InstallationResetCodec {
  fun encode(state: InstallationResetState): String =
      json.encodeToString(InstallationResetState.serializer(), state)

  fun decode(value: String): InstallationResetState {
    require(value.encodeToByteArray().size in 1..131_072)
    StrictJson.requireUniqueFields(value)
    return json.decodeFromString(InstallationResetState.serializer(), value)
  }

  private val json = Json {
    encodeDefaults = true
    explicitNulls = true
    ignoreUnknownKeys = false
  }
}
