/*
 * Maps a stored mode string to a mode; any unknown string, or one cased differently, falls back to
 * AUTO.
 */
package app.stop1984.core.profile

enum class ProfileBootstrapDnsMode(val value: String) {
  AUTO("auto"),
  GLOBAL("global"),
  CUSTOM("custom");

  companion object {
    fun fromValue(value: String): ProfileBootstrapDnsMode = entries.firstOrNull { it.value == value } ?: AUTO
  }
}
