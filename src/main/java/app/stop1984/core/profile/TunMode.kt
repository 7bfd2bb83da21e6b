/*
 * Two TUN modes that carry no wire value, unlike the other profile enums here.
 */
package app.stop1984.core.profile

enum class TunMode {
    PROXY_TUN2SOCKS,
    FULL_TUNNEL,
}
