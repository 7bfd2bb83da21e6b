/*
 * Enumerates the DNS engine choices SING_BOX and TRUST_TUNNEL.
 */
package app.stop1984.core.routing

enum class DnsEngine {
    SING_BOX,
    TRUST_TUNNEL,
}
