/*
 * Transport for Naive profiles. start renders the profile into a sing-box config, passes the JSON
 * to the validator, and on success returns a full-tunnel handle holding the rendered JSON, whose TUN
 * inbound carries the traffic itself. No process is launched here and no state is kept, so stop
 * always reports Stopped.
 */
package app.stop1984.core.transport.naive

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunMode
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.transport.Transport
import app.stop1984.core.transport.TransportHandle
import app.stop1984.core.transport.TransportStartResult
import app.stop1984.core.transport.TransportStopResult
import app.stop1984.core.transport.singbox.SingBoxConfigValidator
import java.io.IOException

class NaiveTransport(
    private val renderer: NaiveSingBoxRenderer = NaiveSingBoxRenderer(),
    private val validator: SingBoxConfigValidator = SingBoxConfigValidator.Noop,
) : Transport {
    override val tunnelType: TunnelType = TunnelType.NAIVE
    override val tunMode: TunMode = TunMode.FULL_TUNNEL

    @Throws(IOException::class)
    override fun start(profile: Profile): TransportStartResult {
        val rendered = try {
            renderer.render(profile)
        } catch (exception: IllegalArgumentException) {
            return TransportStartResult.Failed(exception.message ?: "invalid naive profile")
        }
        val validation = validator.validate(rendered.json)
        // A rejected config returns Failed with the validator's message and no handle.
        if (!validation.ok) return TransportStartResult.Failed(validation.message)
        return TransportStartResult.Started(
            TransportHandle.FullTunnel(
                renderedConfig = rendered.json,
            )
        )
    }

    override fun stop(): TransportStopResult = TransportStopResult.Stopped
}
