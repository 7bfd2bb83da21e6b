/*
 * What a started transport exposes: either a local SOCKS5 endpoint for tun2socks or a full tunnel.
 * Each variant carries its rendered config and a fixed TunMode.
 */
package app.stop1984.core.transport

import app.stop1984.core.profile.TunMode

sealed interface TransportHandle {
    val tunMode: TunMode

    /**
     * Local SOCKS5 endpoint used in tun2socks proxy mode.
     */
    data class LocalSocks5(
        val host: String,
        val port: Int,
        val renderedConfig: String,
    ) : TransportHandle {
        override val tunMode: TunMode = TunMode.PROXY_TUN2SOCKS
    }

    /**
     * Handle for a transport that carries the whole tunnel itself.
     */
    data class FullTunnel(
        val renderedConfig: String,
    ) : TransportHandle {
        override val tunMode: TunMode = TunMode.FULL_TUNNEL
    }
}
