/*
 * Gives each DNS route a lowercase string value.
 */
package app.stop1984.core.routing

import java.util.Locale

enum class DnsRoute(val value: String) {
    VPN("vpn"),
    DIRECT("direct");

    companion object {
        /**
         * The input is lowercased first, so "Direct" yields DIRECT; unknown text yields null.
         */
        fun fromValue(value: String): DnsRoute? =
            entries.firstOrNull { it.value == value.lowercase(Locale.ROOT) }
    }
}
