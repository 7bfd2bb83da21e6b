/*
 * Turns a user-written DNS upstream string into a normalized value and renders it back as a
 * canonical string. `parse` trims the input, rejects control characters and picks a protocol from
 * the scheme. Missing schemes mean TCP, and scheme aliases are accepted. Stamp inputs are kept
 * verbatim; every other input goes through `parseNetworkUpstream`, which splits off the optional
 * server name, the port and the path. The host is then normalized as an IPv6, IPv4 or domain
 * literal. `canonicalValue` reverses this, omitting parts that equal their defaults.
 */
package app.stop1984.core.routing

/**
 * The constructor is private and the annotation makes `copy` private too, so every instance comes
 * from `parse` and holds already-validated fields.
 */
@ConsistentCopyVisibility
data class DnsUpstream private constructor(
    val protocol: DnsUpstreamProtocol,
    val host: String = "",
    val port: Int? = null,
    val serverName: String = host,
    val path: String = "",
    val stamp: String = "",
) {
    /**
     * Writes the server name only when it differs from the host and the port only when it differs
     * from the protocol's default.
     */
    val canonicalValue: String
        get() {
            if (protocol == DnsUpstreamProtocol.STAMP) return "sdns://$stamp"
            val authorityHost = formatAuthorityHost(host)
            val authority = buildString {
                if (serverName != host) append(serverName).append('@')
                append(authorityHost)
                // For a port equal to `defaultPort`, nothing is appended, so the default never
                // appears in the output.
                if (port != protocol.defaultPort) append(':').append(port)
            }
            return "${protocol.value}://$authority$path"
        }

    companion object {
        fun parse(value: String): DnsUpstream? {
            val trimmed = value.trim()
            if (trimmed.isBlank() || trimmed.any { it == '\u0000' || it == '\r' || it == '\n' }) return null
            val separator = trimmed.indexOf("://")
            if (separator < 0) return parseNetworkUpstream(DnsUpstreamProtocol.TCP, trimmed, "")
            val rawScheme = trimmed.substring(0, separator).lowercase()
            val remainder = trimmed.substring(separator + 3)
            val protocol = when (rawScheme) {
                "udp" -> DnsUpstreamProtocol.UDP
                "tcp" -> DnsUpstreamProtocol.TCP
                "tls", "dot" -> DnsUpstreamProtocol.TLS
                "https", "doh" -> DnsUpstreamProtocol.HTTPS
                "quic", "doq" -> DnsUpstreamProtocol.QUIC
                "h3", "doh3" -> DnsUpstreamProtocol.HTTPS3
                "sdns" -> DnsUpstreamProtocol.STAMP
                else -> return null
            }
            if (protocol == DnsUpstreamProtocol.STAMP) {
                // Stamps are not decoded here; they only need to be non-blank and free of
                // whitespace.
                if (remainder.isBlank() || remainder.any { it.isWhitespace() }) return null
                return DnsUpstream(protocol, stamp = remainder)
            }
            return parseNetworkUpstream(protocol, remainder, rawScheme)
        }

        private fun parseNetworkUpstream(
            protocol: DnsUpstreamProtocol,
            remainder: String,
            rawScheme: String,
        ): DnsUpstream? {
            // Any fragment marker rejects the whole input, whatever the protocol.
            if (remainder.contains('#')) return null
            val pathIndex = remainder.indexOf('/')
            val authority = if (pathIndex < 0) remainder else remainder.substring(0, pathIndex)
            val rawPath = if (pathIndex < 0) "" else remainder.substring(pathIndex)
            if (authority.isBlank()) return null
            // Only HTTP-based transports may carry a path.
            if (rawPath.isNotBlank() && protocol !in setOf(DnsUpstreamProtocol.HTTPS, DnsUpstreamProtocol.HTTPS3)) {
                return null
            }

            // An optional "serverName@" prefix overrides the name used for TLS verification.
            val atIndex = authority.lastIndexOf('@')
            val rawServerName = if (atIndex < 0) "" else authority.substring(0, atIndex)
            val hostPort = if (atIndex < 0) authority else authority.substring(atIndex + 1)
            // An `atIndex` of 0 means an empty name before '@', as in "@host", which is rejected.
            // Because `lastIndexOf` is used, earlier '@' characters stay in the server name.
            if (atIndex == 0 || hostPort.isBlank()) return null
            // A protocol without a default port cannot be a network upstream, so the input is
            // rejected.
            val defaultPort = protocol.defaultPort ?: return null
            val (rawHost, port) = parseHostPort(hostPort, defaultPort) ?: return null
            val host = normalizeDnsHost(rawHost) ?: return null
            val serverName = if (rawServerName.isBlank()) host else normalizeDomainToAscii(rawServerName) ?: return null
            val path = when (protocol) {
                // An HTTPS-style input with no path gets "/dns-query".
                DnsUpstreamProtocol.HTTPS, DnsUpstreamProtocol.HTTPS3 -> rawPath.ifBlank { "/dns-query" }
                else -> ""
            }
            if (path.isNotEmpty() && (path.any { it.isWhitespace() } || !path.startsWith('/'))) return null
            val normalizedProtocol = if (rawScheme == "doh3") DnsUpstreamProtocol.HTTPS3 else protocol
            return DnsUpstream(
                protocol = normalizedProtocol,
                host = host,
                port = port,
                serverName = serverName,
                path = path,
            )
        }

        private fun parseHostPort(value: String, defaultPort: Int): Pair<String, Int>? {
            val trimmed = value.trim()
            if (trimmed.startsWith('[')) {
                val close = trimmed.indexOf(']')
                // A `close` of -1 (no "]") or 1 ("[]") is rejected.
                if (close <= 1) return null
                val host = trimmed.substring(1, close)
                val suffix = trimmed.substring(close + 1)
                val port = when {
                    suffix.isEmpty() -> defaultPort
                    suffix.startsWith(':') -> suffix.drop(1).toIntOrNull()?.takeIf { it in 1..65_535 }
                    else -> null
                } ?: return null
                return host to port
            }
            val colonCount = trimmed.count { it == ':' }
            // An unbracketed IPv6 literal cannot carry a port.
            if (colonCount > 1) return trimmed to defaultPort
            if (colonCount == 0) return trimmed to defaultPort
            val host = trimmed.substringBeforeLast(':')
            val port = trimmed.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65_535 } ?: return null
            return host to port
        }

        private fun normalizeDnsHost(value: String): String? {
            // Only strings made entirely of digits and dots are treated as IPv4. So "1.2.3" is
            // rejected rather than tried as a domain.
            val trimmed = value.trim().removeSurrounding("[", "]")
            return when {
                trimmed.isBlank() -> null
                trimmed.contains(':') -> normalizeIpv6Literal(trimmed)
                trimmed.all { it.isDigit() || it == '.' } -> normalizeIpv4Literal(trimmed)
                else -> normalizeDomainToAscii(trimmed)
            }
        }

        private fun normalizeIpv6Literal(value: String): String? {
            val normalized = value.lowercase()
            // Zone identifiers ('%') are refused. Strings with fewer than two colons cannot be
            // IPv6.
            if ('%' in normalized || normalized.count { it == ':' } < 2) return null
            // Only one "::" is allowed, because a second would make the expansion ambiguous.
            if (normalized.indexOf("::") != normalized.lastIndexOf("::")) return null
            if ((normalized.startsWith(':') && !normalized.startsWith("::")) ||
                (normalized.endsWith(':') && !normalized.endsWith("::"))
            ) return null
            val compressed = "::" in normalized
            val parts = normalized.split(':')
            val significant = parts.filter { it.isNotEmpty() }
            // Count 16-bit units; an embedded IPv4 tail counts as two.
            val units = significant.mapIndexed { index, part ->
                when {
                    '.' in part -> {
                        // A dotted part counts only as the last group and only if it is a valid
                        // IPv4 address.
                        if (index != significant.lastIndex || normalizeIpv4Literal(part) == null) return null
                        2
                    }
                    part.length !in 1..4 || part.any { it !in '0'..'9' && it !in 'a'..'f' } -> return null
                    else -> 1
                }
            }.sum()
            val valid = when {
                // With "::", at least one unit is elided, so fewer than eight remain. For example,
                // "::1" splits to ["", "", "1"], which gives 1 unit and is valid.
                compressed -> units in 0..7
                else -> units == 8
            }
            // The lowercased text is returned unexpanded, for example "2001:DB8::1" becomes
            // "2001:db8::1".
            return normalized.takeIf { valid }
        }

        private fun normalizeIpv4Literal(value: String): String? {
            val octets = value.split('.')
            val valid = octets.size == 4 && octets.all { octet ->
                octet.toIntOrNull()?.let { it in 0..255 } == true
            }
            return value.takeIf { valid }
        }
    }
}
