/*
 * Names the four profile DNS override modes by their stored string values.
 */
package app.stop1984.core.routing

import java.util.Locale

/**
 * `profile` means this policy layer defers to the next lower layer. It is not
 * a callable resolver and it is not the same as [DnsSource.SYSTEM].
 */
enum class ProfileDnsOverrideMode(val value: String) {
    PROFILE("profile"),
    APPLICATION("application"),
    SYSTEM("system"),
    CUSTOM("custom");

    companion object {
        /**
         * The input is lowercased first, so "SYSTEM" finds SYSTEM, and an unknown string returns
         * null instead of throwing.
         */
        fun fromValue(value: String): ProfileDnsOverrideMode? =
            entries.firstOrNull { it.value == value.lowercase(Locale.ROOT) }
    }
}
