/*
 * Sends raw request bytes to the VPN service and returns the reply bytes.
 */
package app.stop1984.desktop

fun interface DesktopVpnRelay { fun exchange(request: ByteArray): ByteArray }
