/*
 * Trims, lowercases and IDN-converts a domain to ASCII under STD3 rules; any conversion failure or
 * blank result becomes null.
 */
package app.stop1984.core.routing

import java.net.IDN

internal fun normalizeDomainToAscii(value: String): String? = runCatching {
    IDN.toASCII(value.trim().lowercase(), IDN.USE_STD3_ASCII_RULES)
        .lowercase()
        .takeIf { it.isNotBlank() }
}.getOrNull()
