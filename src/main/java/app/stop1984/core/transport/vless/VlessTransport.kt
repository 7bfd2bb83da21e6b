/*
 * Adapts the VLESS renderer to the Transport interface. start renders the profile and runs the
 * validator, which does nothing by default. On success it returns a local SOCKS5 handle that
 * carries the rendered JSON. start launches nothing itself, and stop keeps no state and always
 * reports Stopped.
 */
package app.stop1984.core.transport.vless

import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunMode
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.transport.Transport
import app.stop1984.core.transport.TransportHandle
import app.stop1984.core.transport.TransportStartResult
import app.stop1984.core.transport.TransportStopResult
import app.stop1984.core.transport.singbox.SingBoxConfigValidator

import java.io.IOException

class VlessTransport(
  private val renderer: VlessSingBoxRenderer = VlessSingBoxRenderer(),
  private val validator: SingBoxConfigValidator = SingBoxConfigValidator.Noop
) : Transport {
  override val tunnelType: TunnelType = TunnelType.VLESS
  override val tunMode: TunMode = TunMode.PROXY_TUN2SOCKS

  @Throws(IOException::class)
  override fun start(profile: Profile): TransportStartResult {
    val rendered = try {
      renderer.render(profile)
    } catch (error: IllegalArgumentException) {
      return TransportStartResult.Failed(error.message ?: "invalid VLESS profile")
    }
    val validation = validator.validate(rendered.json)
    if (!validation.ok) {
      return TransportStartResult.Failed(validation.message)
    }
    // The handle's host and port come from the profile's TCP listen settings, not from the
    // rendered config.
    return TransportStartResult.Started(
      TransportHandle.LocalSocks5(
        host = profile.tcpListenHost,
        port = profile.tcpListenPort,
        renderedConfig = rendered.json
      )
    )
  }

  override fun stop(): TransportStopResult = TransportStopResult.Stopped
}
