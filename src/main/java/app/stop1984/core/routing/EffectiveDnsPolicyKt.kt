/*
 * For DIRECT policies only, derives deduplicated single-host prefixes (/32 or /128) for upstreams
 * whose host is an IP literal; hostnames yield nothing.
 */
package app.stop1984.core.routing

fun EffectiveDnsPolicy.directIpRouteExclusions(): List<String> {
    if (route != DnsRoute.DIRECT) return emptyList()
    return upstreams.mapNotNull { it.ipHostRoute() }.distinct()
}

internal fun DnsUpstream.ipHostRoute(): String? {
    return when {
        host.isIpv4Literal() -> "$host/32"
        // Any colon counts as IPv6, so "2001:db8::1" becomes "2001:db8::1/128".
        host.contains(':') -> "$host/128"
        else -> null
    }
}

private fun String.isIpv4Literal(): Boolean {
    val octets = split('.')
    return octets.size == 4 && octets.all { octet ->
        octet.isNotEmpty() && octet.toIntOrNull()?.let { it in 0..255 } == true
    }
}
