/*
 * Lists the supported tunnel kinds with the string stored for each. It can map a stored string
 * back to its kind and flags the kinds that run over SSH.
 */
package app.stop1984.core.profile

/**
 * Enum representing different tunnel types.
 * Each type has a unique wire value.
 */
enum class TunnelType(val value: String) {
    SLIPSTREAM("ss"),
    SLIPSTREAM_SSH("slipstream_ssh"),
    DNSTT("dnstt"),
    DNSTT_SSH("dnstt_ssh"),
    NOIZDNS("sayedns"),
    NOIZDNS_SSH("sayedns_ssh"),
    SSH("ssh"),
    DOH("doh"),
    SNOWFLAKE("snowflake"),
    NAIVE_SSH("naive_ssh"),
    NAIVE("naive"),
    SOCKS5("socks5"),
    VAYDNS("vaydns"),
    VAYDNS_SSH("vaydns_ssh"),
    VLESS("vless"),
    TRUSTTUNNEL("trusttunnel");

    /**
     * True for SSH itself and for the five kinds whose names end in _SSH. For example, DNSTT gives
     * false and DNSTT_SSH gives true.
     */
    val usesSsh: Boolean
        get() = this == SSH ||
                this == DNSTT_SSH ||
                this == NOIZDNS_SSH ||
                this == VAYDNS_SSH ||
                this == SLIPSTREAM_SSH ||
                this == NAIVE_SSH

    companion object {
        /**
         * Needs an exact, case-sensitive match. An unknown string gives null rather than a default
         * value.
         */
        fun fromWireValue(value: String): TunnelType? = entries.find { it.value == value }
    }
}
