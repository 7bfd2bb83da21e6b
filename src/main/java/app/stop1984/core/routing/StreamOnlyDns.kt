/*
 * Rewrites a traffic policy so DNS routed through the VPN uses only stream-based protocols,
 * applying the same per-policy rewrite to both the selected DNS policy and the optional VPN DNS
 * policy.
 */
package app.stop1984.core.routing

internal fun EffectiveTrafficPolicy.withStreamOnlyVpnDns(): EffectiveTrafficPolicy =
    copy(
        selectedDns = selectedDns.withStreamOnlyVpnDns(),
        vpnDns = vpnDns?.withStreamOnlyVpnDns(),
    )

private fun EffectiveDnsPolicy.withStreamOnlyVpnDns(): EffectiveDnsPolicy {
    // Policies on any other route are returned unchanged.
    if (route != DnsRoute.VPN) return this
    return copy(
        upstreams = upstreams
            .map { upstream ->
                when (upstream.protocol) {
                    // Plain UDP upstreams are rewritten to TCP so VPN DNS stays stream-based.
                    DnsUpstreamProtocol.UDP -> requireNotNull(
                        DnsUpstream.parse(
                            upstream.canonicalValue.replaceBefore("://", DnsUpstreamProtocol.TCP.value),
                        ),
                    )
                    // Stream protocols pass through; any other protocol aborts rendering. After
                    // the UDP rewrite, distinctBy can collapse a UDP and a TCP upstream for the
                    // same server into one entry.
                    DnsUpstreamProtocol.TCP,
                    DnsUpstreamProtocol.TLS,
                    DnsUpstreamProtocol.HTTPS,
                    -> upstream
                    else -> throw DnsPolicyRenderException(DnsPolicyRenderIssue.DNS_PROTOCOL_UNSUPPORTED)
                }
            }.distinctBy { it.canonicalValue },
    )
}
