/*
 * Turns a profile into StunTLS configs and fails the start if the sing-box config does not pass
 * validation. Otherwise it returns a local SOCKS5 handle; no state is kept between start and stop.
 */
package app.stop1984.core.transport.stuntls

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunMode
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.transport.Transport
import app.stop1984.core.transport.TransportHandle
import app.stop1984.core.transport.TransportStartResult
import app.stop1984.core.transport.TransportStopResult
import app.stop1984.core.transport.singbox.SingBoxConfigValidator
import java.io.IOException

class StunTlsTransport(
    private val renderer: StunTlsConfigRenderer = StunTlsConfigRenderer(),
    private val validator: SingBoxConfigValidator = SingBoxConfigValidator.Noop
) : Transport {
    override val tunnelType: TunnelType = TunnelType.SSH
    override val tunMode: TunMode = TunMode.PROXY_TUN2SOCKS

    @Throws(IOException::class)
    override fun start(profile: Profile): TransportStartResult {
        // Only an IllegalArgumentException becomes a Failed result; any other exception reaches
        // the caller.
        val rendered = try {
            renderer.render(profile)
        } catch (error: IllegalArgumentException) {
            return TransportStartResult.Failed(error.message ?: "invalid SSH/StunTLS profile")
        }
        // Only the sing-box JSON is validated; the handle receives the other JSON.
        val validation = validator.validate(rendered.singBoxJson)
        if (!validation.ok) {
            return TransportStartResult.Failed(validation.message)
        }
        // The endpoint comes from the profile's TCP listen host and port.
        return TransportStartResult.Started(
            TransportHandle.LocalSocks5(
                profile.tcpListenHost,
                profile.tcpListenPort,
                rendered.json
            )
        )
    }

    /**
     * Start keeps no state, so stop always reports Stopped.
     */
    override fun stop(): TransportStopResult = TransportStopResult.Stopped
}
