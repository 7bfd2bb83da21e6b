/*
 * Exact match on the stored string, otherwise AUTO, as for the bootstrap mode.
 */
package app.stop1984.core.profile

enum class ProfileDnsMode(val value: String) {
  AUTO("auto"),
  GLOBAL("global"),
  CUSTOM("custom");

  companion object {
    fun fromValue(value: String): ProfileDnsMode = entries.firstOrNull { it.value == value } ?: AUTO
  }
}
