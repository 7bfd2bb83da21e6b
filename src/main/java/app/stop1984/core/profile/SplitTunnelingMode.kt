/*
 * Split-tunneling modes keyed by their stored string. fromValue maps any unknown or empty string
 * to ALLOW, and the match is case-sensitive, so "Disallow" also gives ALLOW.
 */
package app.stop1984.core.profile

enum class SplitTunnelingMode(val value: String) {
    ALLOW("allow"),
    DISALLOW("disallow");

    companion object {
        fun fromValue(value: String): SplitTunnelingMode {
            return entries.firstOrNull { it.value == value } ?: ALLOW
        }
    }
}
