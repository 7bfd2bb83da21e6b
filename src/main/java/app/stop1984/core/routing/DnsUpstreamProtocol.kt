/*
 * Lists the DNS upstream transports, pairing each string value with a default port; STAMP has
 * none.
 */
package app.stop1984.core.routing

enum class DnsUpstreamProtocol(
    val value: String,
    val defaultPort: Int?,
) {
    UDP("udp", 53),
    TCP("tcp", 53),
    TLS("tls", 853),
    HTTPS("https", 443),
    HTTPS3("h3", 443),
    QUIC("quic", 853),
    STAMP("sdns", null),
}
