/*
 * Maps DNS source strings to enum constants, ignoring the case of the input.
 */
package app.stop1984.core.routing

/**
 * Source of the DNS configuration, identified by a lowercase string value.
 */
enum class DnsSource(val value: String) {
    PROFILE("profile"),
    SYSTEM("system"),
    CUSTOM("custom");

    companion object {
        /**
         * Lowercases the argument before comparing, so "SYSTEM" finds SYSTEM; unmatched strings
         * return null.
         */
        fun fromValue(value: String): DnsSource? =
            values().firstOrNull { it.value == value.lowercase() }
    }
}
