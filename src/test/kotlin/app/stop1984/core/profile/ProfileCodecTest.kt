package app.stop1984.core.profile

import app.stop1984.core.transport.trusttunnel.TrustTunnelConfigRenderer
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ProfileCodecTest {
    /**
     * Standard Base64 with padding for the _B64 slots, separate from the URL-safe encoding of the
     * whole link.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.encodeToByteArray())

    private fun uri(vararg slots: Pair<Int, String>, version: String = "34", type: String = "trusttunnel"): String {
        // Unset slots stay empty; the older-version test shows an empty typed slot parsing to
        // null.
        val values = Array(108) { "" }
        values[ProfileFields.VERSION] = version
        values[ProfileFields.TUNNEL_TYPE] = type
        slots.forEach { (slot, value) -> values[slot] = value }
        // Newline separates slots, so a value that has its own newline has to travel in a B64
        // slot, like the password below.
        return "stop1984://" + Base64.getUrlEncoder().withoutPadding().encodeToString(values.joinToString("\n").encodeToByteArray())
    }

    @Test
    fun `a TrustTunnel URI parses into the profile the renderer needs`() {
        val parsed = ProfileCodec.parseUri(
            uri(
                ProfileFields.NAME to "Temporary access",
                ProfileFields.DOMAIN to "tt.example.com",
                ProfileFields.BOUND_DEVICE_ID to "device-1",
                ProfileFields.EXPIRATION_DATE to "1798761600000",
                ProfileFields.TRUST_TUNNEL_ADDRESSES_B64 to b64("tt.example.com:443\n10.0.0.1"),
                ProfileFields.TRUST_TUNNEL_USER to "user",
                ProfileFields.TRUST_TUNNEL_PASS_B64 to b64("pa|ss\nword"),
                ProfileFields.TRUST_TUNNEL_ANTI_DPI to "true",
                ProfileFields.TRUST_TUNNEL_MTU to "1400",
            ),
        )
        assertIs<ProfileParseResult.Success>(parsed)
        assertEquals(emptyList(), parsed.warnings)
        val profile = parsed.profile
        assertEquals(TunnelType.TRUSTTUNNEL, profile.tunnelType)
        assertEquals("Temporary access", profile.name)
        assertEquals(1_798_761_600_000L, profile.expirationDate)
        // The pipe and newline survive because the password is carried Base64-encoded.
        assertEquals("pa|ss\nword", profile.trustTunnelPassword)
        assertEquals(true, profile.trustTunnelAntiDpi)
        assertEquals(1400, profile.trustTunnelMtu)
        // The upstream protocol slot was never set, yet it parses as auto.
        assertEquals("auto", profile.trustTunnelUpstreamProtocol)
        // Spaces around the current device id are ignored.
        assertEquals(DeviceBindingCheck.Accepted, profile.checkDeviceBinding(" device-1 "))
        val toml = TrustTunnelConfigRenderer().render(profile).toml
        // The renderer adds port 443 to the bare address and keeps the port already given on the
        // first one.
        assertTrue("addresses = [\"tt.example.com:443\", \"10.0.0.1:443\"]" in toml, toml)
    }

    @Test
    fun `typed slots and older versions`() {
        val parsed = ProfileCodec.parseUri(
            uri(
                ProfileFields.SOCKS_USER to "",
                ProfileFields.SSH_PORT to "2222",
                ProfileFields.SSH_PRIVATE_KEY_B64 to b64("-----BEGIN KEY-----\nabc\n-----END KEY-----"),
                ProfileFields.SPLIT_MODE to "disallow",
                ProfileFields.SPLIT_APPS to "C:\\A\\a.exe|C:\\B\\b.exe",
                ProfileFields.PROFILE_DNS_MODE to "custom",
                version = "33",
                type = "ssh",
            ),
        )
        assertIs<ProfileParseResult.Success>(parsed)
        // This older-version input yields exactly one warning, while the version 34 profile above
        // had none.
        assertEquals(1, parsed.warnings.size)
        with(parsed.profile) {
            assertEquals(33, version)
            // The empty SOCKS user slot becomes null.
            assertEquals(null, socksUsername)
            assertEquals(2222, sshPort)
            assertEquals("-----BEGIN KEY-----\nabc\n-----END KEY-----", sshPrivateKey)
            assertEquals(SplitTunnelingMode.DISALLOW, splitTunnelingMode)
            // A pipe separates app paths, and backslashes are kept as they are.
            assertEquals(listOf("C:\\A\\a.exe", "C:\\B\\b.exe"), splitTunnelingApps)
            assertEquals(ProfileDnsMode.CUSTOM, profileDnsMode)
        }
    }

    @Test
    fun `malformed URIs are errors`() {
        // Wrong scheme, bad Base64, version 35, non-numeric version, unknown tunnel type,
        // non-numeric port, yes instead of true, and invalid B64 content.
        val bad = listOf(
            "vless://abc",
            "stop1984://%%%",
            uri(version = "35"),
            uri(version = "x"),
            uri(type = "wireguard"),
            uri(ProfileFields.SSH_PORT to "22a"),
            uri(ProfileFields.TRUST_TUNNEL_ANTI_DPI to "yes"),
            uri(ProfileFields.TRUST_TUNNEL_PASS_B64 to "not base64!"),
            "stop1984://" + Base64.getUrlEncoder().encodeToString(List(109) { "34" }.joinToString("\n").encodeToByteArray()),
        )
        bad.forEach { assertIs<ProfileParseResult.Error>(ProfileCodec.parseUri(it), it) }
    }

    @Test
    fun `device binding rejects only two different non-empty ids`() {
        val bound = Profile(TunnelType.TRUSTTUNNEL, boundDeviceId = " abc ")
        assertEquals(DeviceBindingCheck.Accepted, bound.checkDeviceBinding("abc"))
        // A blank current id is accepted, and both sides are trimmed, so " abc " matches "abc".
        assertEquals(DeviceBindingCheck.Accepted, bound.checkDeviceBinding(" "))
        // A profile with no bound id accepts any device.
        assertEquals(DeviceBindingCheck.Accepted, Profile(TunnelType.TRUSTTUNNEL).checkDeviceBinding("xyz"))
        assertEquals(DeviceBindingCheck.Rejected("abc", "xyz"), bound.checkDeviceBinding("xyz"))
    }
}
