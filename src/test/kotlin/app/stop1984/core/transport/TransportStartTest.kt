/*
 * Exercises transport start-up. A transport checks the profile, renders a sing-box config, passes
 * it to its validator and returns TransportStartResult.Started with a handle, or Failed with a
 * message. NaiveTransport hands back a FullTunnel carrying the rendered JSON. StunTlsTransport,
 * given an SSH profile, hands back a LocalSocks5 endpoint on the profile's listen port.
 */
package app.stop1984.core.transport

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.transport.naive.NaiveSingBoxRenderer
import app.stop1984.core.transport.naive.NaiveTransport
import app.stop1984.core.transport.singbox.ExternalSingBoxConfigValidator
import app.stop1984.core.transport.singbox.SingBoxConfigValidation
import app.stop1984.core.transport.stuntls.StunTlsTransport
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class TransportStartTest {
    // The sing-box stand-in, run from the project folder as the README says (SING_BOX_BIN).
    private val checker = ExternalSingBoxConfigValidator(Path.of("stubs/sing-box/sing-box"))
    private val naive = Profile(TunnelType.NAIVE, domain = "naive.example.com", naiveUsername = "u", naivePassword = "p")

    @Test
    fun `transports render, check with sing-box and hand back the tunnel or the local socks endpoint`() {
        val check = checker.validate(NaiveSingBoxRenderer().render(naive).json)
        // Requiring !skipped proves the config was actually checked rather than passed through.
        // The validator's message is shown if the check fails.
        assertTrue(check.ok && !check.skipped, check.message)
        val started = NaiveTransport(validator = checker).start(naive)
        assertIs<TransportStartResult.Started>(started)
        // The handle must equal the JSON from a fresh render, so rendering the same profile twice
        // must give identical text.
        assertEquals(TransportHandle.FullTunnel(NaiveSingBoxRenderer().render(naive).json), started.handle)

        val ssh = Profile(TunnelType.SSH, domain = "ssh.example.com", sshUsername = "u", sshPassword = "p", tcpListenPort = 10808)
        val handle = (StunTlsTransport(validator = checker).start(ssh) as TransportStartResult.Started).handle
        // The SOCKS5 port comes straight from tcpListenPort.
        assertEquals(10808, (handle as TransportHandle.LocalSocks5).port)
    }

    @Test
    fun `an invalid profile or a rejected config fails the start`() {
        // An SSH profile with no username or password fails to start, and a naive transport given
        // a VLESS profile fails rather than rendering it.
        assertIs<TransportStartResult.Failed>(StunTlsTransport(validator = checker).start(Profile(TunnelType.SSH, domain = "ssh.example.com")))
        assertIs<TransportStartResult.Failed>(NaiveTransport(validator = checker).start(naive.copy(tunnelType = TunnelType.VLESS)))
        // The validator can be a plain lambda. When it rejects, start returns Failed carrying the
        // validator's message verbatim.
        val rejecting = NaiveTransport(validator = { SingBoxConfigValidation(ok = false, message = "bad config") })
        assertEquals(TransportStartResult.Failed("bad config"), rejecting.start(naive))
    }
}
