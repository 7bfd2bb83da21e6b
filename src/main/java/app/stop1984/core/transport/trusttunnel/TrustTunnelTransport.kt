/*
 * Implements Transport for TrustTunnel profiles: start passes the profile to the renderer and
 * wraps its output, or its validation error, in a start result. The class keeps no state between
 * calls, so stop always reports Stopped.
 */
package app.stop1984.core.transport.trusttunnel

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunMode
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.transport.Transport
import app.stop1984.core.transport.TransportHandle
import app.stop1984.core.transport.TransportStartResult
import app.stop1984.core.transport.TransportStopResult

/**
 * TrustTunnel transport that renders the profile into the client TOML
 * configuration and hands it over as a full-tunnel handle.
 */
class TrustTunnelTransport(
    private val renderer: TrustTunnelConfigRenderer = TrustTunnelConfigRenderer(),
) : Transport {
    override val tunnelType = TunnelType.TRUSTTUNNEL
    override val tunMode = TunMode.FULL_TUNNEL

    override fun start(profile: Profile): TransportStartResult {
        // Only IllegalArgumentException becomes Failed, using its message or fixed text; any other
        // exception from render reaches the caller.
        val rendered = try {
            renderer.render(profile)
        } catch (err: IllegalArgumentException) {
            return TransportStartResult.Failed(err.message ?: "invalid TrustTunnel profile")
        }

        return TransportStartResult.Started(
            TransportHandle.FullTunnel(rendered.toml),
        )
    }

    override fun stop(): TransportStopResult = TransportStopResult.Stopped
}
