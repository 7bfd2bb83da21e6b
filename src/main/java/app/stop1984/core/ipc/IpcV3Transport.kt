/*
 * Transports the v3 service can run, with the wire value sent and received for each and the
 * engine that carries it.
 */
package app.stop1984.core.ipc

enum class IpcV3Transport(val wireValue: String, val engineName: String) {
    NAIVE("naive", "sing_box"),
    VLESS("vless", "sing_box"),
    STUN_TLS("stun_tls", "stun_tls"),
    TRUST_TUNNEL("trust_tunnel", "trust_tunnel"),
}
