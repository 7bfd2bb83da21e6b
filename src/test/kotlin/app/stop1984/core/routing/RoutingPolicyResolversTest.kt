/*
 * Checks the routing pipeline from input to output. RoutingPolicyResolver merges a profile, its
 * managed status and the user's local RoutingPolicy into a resolved policy with issues, lock flags
 * and a split source. ProfileRoutingPolicyResolver and EffectiveDnsPolicyResolver supply the
 * per-profile DNS defaults. EffectiveTrafficPolicyResolver then turns the resolved policy, a
 * NetworkContext and a DnsEngine into concrete routes, resolvers and outbound choices. Cases that
 * cannot be rendered throw DnsPolicyRenderException or TrafficPolicyRenderException carrying an
 * issue enum, and the tests read it through assertFailsWith.
 */
package app.stop1984.core.routing

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.SplitTunnelingMode
import app.stop1984.core.profile.TunnelType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RoutingPolicyResolversTest {
    /**
     * This profile sets no DNS fields, so cases built on it exercise the tunnel type's own
     * defaults.
     */
    private val naive = Profile(TunnelType.NAIVE, domain = "naive.example.com")
    /**
     * The parser returns null for a rejected path. The !! means a parser change breaks
     * construction of the whole test class, not just one test.
     */
    private val app = ApplicationRule.parse("C:\\Apps\\a.exe")!!
    /**
     * The on-link list holds a duplicated /24 plus multicast and loopback prefixes. The tunnel
     * case below expects only the single /24, which shows that duplicates and those prefixes are
     * removed during resolution.
     */
    private val network = NetworkContext(
        physicalInterfaceIndex = 3,
        defaultGateway = "192.168.1.1",
        systemDnsUpstreams = listOfNotNull(DnsUpstream.parse("udp://192.168.1.1")),
        onLinkPrefixes = listOf("192.168.1.0/24", "ff02::/16", "127.0.0.0/8", "192.168.1.0/24"),
    )

    /**
     * This helper always resolves the profile as unmanaged, so managed locks never apply to cases
     * built with it. The engine defaults to SING_BOX.
     */
    private fun traffic(profile: Profile, local: RoutingPolicy, engine: DnsEngine = DnsEngine.SING_BOX) =
        EffectiveTrafficPolicyResolver.resolve(profile, RoutingPolicyResolver.resolve(profile, local, false), network, engine)

    @Test
    fun `profile and managed locks override the local split and dns`() {
        val local = RoutingPolicy(
            splitEnabled = true,
            splitMode = SplitTunnelingMode.DISALLOW,
            exceptRules = SplitRuleSet(domains = setOfNotNull(DomainRule.parse("example.org"))),
            bypassLocalNetwork = true,
            dns = DnsPolicy(DnsSource.SYSTEM, DnsRoute.DIRECT),
        )
        // The profile has no override flags and is not managed, so the local policy passes through
        // unchanged, DNS included.
        assertEquals(local, RoutingPolicyResolver.resolve(naive, local, isManagedProfile = false).policy)

        // splitTunnelingOverrideEnabled makes the profile's split settings win over the local
        // ones. The second app entry cannot be parsed as a path.
        val locked = naive.copy(
            splitTunnelingOverrideEnabled = true,
            splitTunnelingEnabled = true,
            splitTunnelingMode = SplitTunnelingMode.ALLOW,
            splitTunnelingApps = listOf("C:\\Apps\\a.exe", "not a path"),
        )
        val byProfile = RoutingPolicyResolver.resolve(locked, local, isManagedProfile = false)
        assertEquals(PolicySource.PROFILE, byProfile.splitSource)
        // The profile's ALLOW list becomes onlyRules holding only the valid path. The local
        // exceptRules are cleared, and bypassLocalNetwork drops to false even though the local
        // policy had it on. The unparsable entry is reported once as INVALID_PROFILE_APPLICATION;
        // it does not make the resolve fail.
        assertEquals(setOf(app), byProfile.policy.onlyRules.applications)
        assertEquals(SplitRuleSet(), byProfile.policy.exceptRules)
        assertEquals(false, byProfile.policy.bypassLocalNetwork)
        assertEquals(setOf(RoutingPolicyIssue.INVALID_PROFILE_APPLICATION), byProfile.issues)

        // A managed profile without allowance flags locks both split and DNS. Split is turned off
        // and DNS reverts to DnsPolicy(), whatever the local policy says, and the result still
        // counts as valid.
        val managed = RoutingPolicyResolver.resolve(naive, local, isManagedProfile = true)
        assertEquals(false, managed.policy.splitEnabled)
        assertEquals(DnsPolicy(), managed.policy.dns)
        assertTrue(managed.splitOverrideLocked && managed.dnsOverrideLocked && managed.isValid)
        // Setting both managed override-allowed flags lifts the locks, so the local policy is used
        // as is again.
        val allowed = naive.copy(managedDnsOverrideAllowed = true, managedSplitTunnelingOverrideAllowed = true)
        assertEquals(local, RoutingPolicyResolver.resolve(allowed, local, isManagedProfile = true).policy)
    }

    @Test
    fun `policy validation issues`() {
        fun issues(policy: RoutingPolicy) = RoutingPolicyResolver.resolve(naive, policy, false).issues
        // Split is enabled in the default mode, but with no rules there is nothing to select.
        assertEquals(setOf(RoutingPolicyIssue.EMPTY_SPLIT_SELECTION), issues(RoutingPolicy(splitEnabled = true)))
        // DISALLOW with an empty exception set raises no issue, so in these cases the
        // empty-selection check only fires for the default mode.
        assertEquals(emptySet(), issues(RoutingPolicy(splitEnabled = true, splitMode = SplitTunnelingMode.DISALLOW, bypassLocalNetwork = true)))
        // With the default source, a DIRECT route yields PROFILE_DNS_MUST_USE_VPN. The next case
        // is the reverse: SYSTEM with the default route must be direct.
        assertEquals(setOf(RoutingPolicyIssue.PROFILE_DNS_MUST_USE_VPN), issues(RoutingPolicy(dns = DnsPolicy(route = DnsRoute.DIRECT))))
        assertEquals(setOf(RoutingPolicyIssue.SYSTEM_DNS_MUST_BE_DIRECT), issues(RoutingPolicy(dns = DnsPolicy(DnsSource.SYSTEM))))
        assertEquals(setOf(RoutingPolicyIssue.CUSTOM_DNS_REQUIRES_UPSTREAM), issues(RoutingPolicy(dns = DnsPolicy(DnsSource.CUSTOM))))
        // All 257 distinct paths parse, so the set really has 257 members. The check uses
        // membership because other issues may be reported alongside.
        val many = (1..257).mapNotNull { ApplicationRule.parse("C:\\Apps\\a$it.exe") }.toSet()
        assertTrue(RoutingPolicyIssue.TOO_MANY_APPLICATIONS in issues(RoutingPolicy(splitEnabled = true, onlyRules = SplitRuleSet(many))))
    }

    @Test
    fun `profile overrides merge field by field and replace dns whole`() {
        val application = RoutingPolicy(splitEnabled = true, bypassLocalNetwork = true, dns = DnsPolicy(DnsSource.SYSTEM, DnsRoute.DIRECT))
        val merged = ProfileRoutingPolicyResolver.resolveLocalPolicy(
            application,
            ProfileRoutingOverride(dns = ProfileDnsOverride(ProfileDnsOverrideMode.PROFILE)),
        )
        // Only dns changes. A PROFILE DNS override replaces the whole DnsPolicy with DnsPolicy()
        // rather than merging source or route, while splitEnabled and bypassLocalNetwork keep the
        // application values.
        assertEquals(application.copy(dns = DnsPolicy()), merged)
        assertEquals(application, ProfileRoutingPolicyResolver.resolveLocalPolicy(application, null))
        // For a TRUSTTUNNEL profile, profileDefaultDns ignores the DNS passed in and returns
        // DnsPolicy(). For the naive profile it returns the given DNS unchanged.
        assertEquals(DnsPolicy(), ProfileRoutingPolicyResolver.profileDefaultDns(Profile(TunnelType.TRUSTTUNNEL), application.dns))
        assertEquals(application.dns, ProfileRoutingPolicyResolver.profileDefaultDns(naive, application.dns))
    }

    @Test
    fun `profile dns defaults by tunnel type`() {
        // Compares canonical strings rather than DnsUpstream objects. The engine defaults to
        // SING_BOX.
        fun upstreams(profile: Profile, engine: DnsEngine = DnsEngine.SING_BOX) =
            EffectiveDnsPolicyResolver.resolveProfileDefault(profile, engine).upstreams.map { it.canonicalValue }
        // The naive default is a TLS upstream while VLESS gets TCP, so the default protocol
        // depends on the tunnel type. profileDnsPrimary replaces the default and keeps its
        // explicit port.
        assertEquals(listOf("tls://1.1.1.1"), upstreams(naive))
        assertEquals(listOf("tcp://1.1.1.1"), upstreams(Profile(TunnelType.VLESS)))
        assertEquals(listOf("tcp://9.9.9.9:5353"), upstreams(naive.copy(profileDnsPrimary = "tcp://9.9.9.9:5353")))
        // The upstream text is separated by a comma, a space and a trailing newline. Under
        // TRUST_TUNNEL the expected output keeps only the second entry, as UDP. A list holding
        // just the first entry yields a different single upstream.
        val tt = Profile(TunnelType.TRUSTTUNNEL, trustTunnelDnsUpstreams = "8.8.8.8, 9.9.9.9\n")
        assertEquals(listOf("udp://9.9.9.9"), upstreams(tt, DnsEngine.TRUST_TUNNEL))
        assertEquals(listOf("udp://94.140.14.14"), upstreams(tt.copy(trustTunnelDnsUpstreams = "8.8.8.8"), DnsEngine.TRUST_TUNNEL))
        // Returns the enum from the thrown exception. A block that returns normally, or throws
        // another type, fails the assertion.
        fun issue(block: () -> Unit) = assertFailsWith<DnsPolicyRenderException> { block() }.issue
        // DNSTT with no profile DNS has no usable default and throws PROFILE_DNS_INVALID. An sdns
        // upstream under SING_BOX is reported as an unsupported protocol rather than as invalid.
        assertEquals(DnsPolicyRenderIssue.PROFILE_DNS_INVALID, issue { upstreams(Profile(TunnelType.DNSTT)) })
        assertEquals(DnsPolicyRenderIssue.DNS_PROTOCOL_UNSUPPORTED, issue { upstreams(naive.copy(profileDnsPrimary = "sdns://AQ")) })
        // An empty NetworkContext lists no system resolvers, so there is nothing to resolve
        // directly.
        assertEquals(
            DnsPolicyRenderIssue.SYSTEM_DNS_UNAVAILABLE,
            issue { EffectiveDnsPolicyResolver.resolveSystemDirect(NetworkContext(), DnsEngine.SING_BOX) },
        )
        // VPN-routed DNS keeps host routes to the system resolvers inside the tunnel.
        assertEquals(
            listOf("192.168.1.1/32"),
            EffectiveDnsPolicyResolver.resolveProfileDefault(naive, DnsEngine.SING_BOX, network).vpnRouteInclusions,
        )
        // The TRUST_TUNNEL engine's protocol set excludes HTTP/3 DNS.
        assertTrue(DnsUpstreamProtocol.HTTPS3 !in EffectiveDnsPolicyResolver.supportedProtocols(DnsEngine.TRUST_TUNNEL))
    }

    @Test
    fun `traffic policy bypasses the lan or routes it through the tunnel`() {
        // With LAN bypass, bypassRoutes holds the on-link /24 followed by DISCOVERY_BYPASS_ROUTES.
        // Nothing is added to the tunnel, and no gateway exclusion is set.
        val bypass = traffic(naive, RoutingPolicy(bypassLocalNetwork = true))
        assertEquals(listOf("192.168.1.0/24") + EffectiveTrafficPolicyResolver.DISCOVERY_BYPASS_ROUTES, bypass.bypassRoutes)
        assertEquals(emptyList(), bypass.tunnelRouteInclusions)
        assertNull(bypass.gatewayRouteExclusion)

        // Without bypass, the LAN prefix is included in the tunnel instead, and only the default
        // gateway is excluded, as a /32 host route.
        val tunnel = traffic(naive, RoutingPolicy())
        assertEquals(listOf("192.168.1.0/24"), tunnel.tunnelRouteInclusions)
        assertEquals("192.168.1.1/32", tunnel.gatewayRouteExclusion)
        assertEquals(emptyList(), tunnel.bypassRoutes)

        // Each failure is raised while the effective policy is being built, after
        // RoutingPolicyResolver has already accepted the local policy.
        fun issue(context: NetworkContext, local: RoutingPolicy) = assertFailsWith<TrafficPolicyRenderException> {
            EffectiveTrafficPolicyResolver.resolve(naive, RoutingPolicyResolver.resolve(naive, local, false), context, DnsEngine.SING_BOX)
        }.issue
        // Bypass needs at least one on-link prefix. Tunnelling the LAN needs a gateway to exclude.
        // An unparsable prefix fails even when there is nothing to bypass.
        assertEquals(TrafficPolicyRenderIssue.LOCAL_NETWORK_UNAVAILABLE, issue(network.copy(onLinkPrefixes = emptyList()), RoutingPolicy(bypassLocalNetwork = true)))
        assertEquals(TrafficPolicyRenderIssue.DEFAULT_GATEWAY_UNAVAILABLE, issue(network.copy(defaultGateway = null), RoutingPolicy()))
        assertEquals(TrafficPolicyRenderIssue.INVALID_ON_LINK_PREFIX, issue(network.copy(onLinkPrefixes = listOf("nope")), RoutingPolicy()))
    }

    @Test
    fun `split domains get vpn and direct resolvers and sorted apps`() {
        // The lower-case drive and forward slashes normalise to an upper-case drive and
        // backslashes, while the rest of the path keeps its case.
        val other = ApplicationRule.parse("c:/apps/B.exe")!!
        val policy = traffic(
            naive,
            RoutingPolicy(
                splitEnabled = true,
                splitMode = SplitTunnelingMode.DISALLOW,
                exceptRules = SplitRuleSet(setOf(other, app), setOfNotNull(DomainRule.parse("*.Example.org."))),
                bypassLocalNetwork = true,
            ),
        )
        // The wildcard, the capitals and the trailing dot normalise to a plain suffix. The two
        // paths come back ordered even though the set listed the B path first.
        assertEquals(listOf("example.org"), policy.domainSuffixes)
        assertEquals(listOf("C:\\Apps\\a.exe", "C:\\apps\\B.exe"), policy.applicationPaths)
        // Domain exceptions produce two resolvers: VPN DNS for tunnelled traffic and system DNS
        // for the direct domains. The system resolver gets a /32 route exclusion from the tunnel.
        assertEquals(DnsRoute.VPN, policy.vpnDns?.route)
        assertEquals(DnsSource.SYSTEM, policy.directDns?.source)
        assertEquals(listOf("192.168.1.1/32"), policy.directDnsRouteExclusions())
        // In DISALLOW mode the excepted domains leave directly, while all remaining traffic still
        // uses the VPN.
        assertTrue(policy.finalTrafficOutboundUsesVpn && !policy.domainOutboundUsesVpn)
        // Under the TRUST_TUNNEL engine, custom direct DNS cannot be combined with domain
        // exceptions, so rendering throws.
        assertEquals(
            TrafficPolicyRenderIssue.TRUST_TUNNEL_CUSTOM_DIRECT_DOMAIN_DNS_UNSUPPORTED,
            assertFailsWith<TrafficPolicyRenderException> {
                traffic(
                    Profile(TunnelType.TRUSTTUNNEL),
                    RoutingPolicy(
                        splitEnabled = true,
                        splitMode = SplitTunnelingMode.DISALLOW,
                        exceptRules = SplitRuleSet(domains = setOfNotNull(DomainRule.parse("example.org"))),
                        bypassLocalNetwork = true,
                        dns = DnsPolicy(DnsSource.CUSTOM, DnsRoute.DIRECT, listOfNotNull(DnsUpstream.parse("1.1.1.1"))),
                    ),
                    DnsEngine.TRUST_TUNNEL,
                )
            }.issue,
        )
    }
}
