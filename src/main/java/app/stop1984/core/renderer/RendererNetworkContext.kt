/*
 * Network details passed to a renderer: the routing context, interface name, IPv6 capture flag and
 * local proxy port.
 */
package app.stop1984.core.renderer

import app.stop1984.core.routing.NetworkContext

internal data class RendererNetworkContext(
    val context: NetworkContext,
    val interfaceName: String,
    val captureIpv6: Boolean,
    val localProxyPort: Int,
)
