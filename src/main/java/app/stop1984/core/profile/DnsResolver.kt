/*
 * One DNS server's host and port; the port defaults to 53.
 */
package app.stop1984.core.profile

data class DnsResolver(
  val host: String,
  val port: Int = 53,
  val authoritative: Boolean = false,
)
