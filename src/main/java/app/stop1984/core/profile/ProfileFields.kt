/*
 * Names the slot numbers of a profile's fields, with one constant per slot from VERSION at 0 up to
 * NOIZ_EXTRA_PADDING_MAX_BYTES at 107. It also holds the current version number and the field
 * count. Being internal, the object is visible only inside its own module.
 */
package app.stop1984.core.profile

internal object ProfileFields {
  const val CURRENT_VERSION = 34
  /**
   * Equals the highest slot, 107, plus one. Adding a slot past 107 means raising this count to
   * match.
   */
  const val CURRENT_FIELD_COUNT = 108

  /**
   * Every slot value must stay distinct, since two constants with one value would name the same
   * slot.
   */
  const val VERSION = 0
  const val TUNNEL_TYPE = 1
  const val NAME = 2
  const val DOMAIN = 3
  const val RESOLVERS = 4
  const val AUTH_MODE = 5
  const val KEEP_ALIVE = 6
  const val CONGESTION_CONTROL = 7
  const val TCP_LISTEN_PORT = 8
  const val TCP_LISTEN_HOST = 9
  const val GSO = 10
  const val DNSTT_PUBLIC_KEY = 11
  const val SOCKS_USER = 12
  const val SOCKS_PASS = 13
  const val SSH_ENABLED = 14
  const val SSH_USER = 15
  const val SSH_PASS = 16
  const val SSH_PORT = 17
  /**
   * Slots 18 and 20 have no constant, so SSH_HOST and DOH_URL each sit two above their
   * predecessor.
   */
  const val SSH_HOST = 19
  const val DOH_URL = 21
  const val DNS_TRANSPORT = 22
  const val SSH_AUTH_TYPE = 23
  const val SSH_PRIVATE_KEY_B64 = 24
  const val SSH_KEY_PASSPHRASE_B64 = 25
  const val TOR_BRIDGE_LINES_B64 = 26
  const val DNSTT_AUTHORITATIVE = 27
  const val NAIVE_PORT = 28
  const val NAIVE_USER = 29
  const val NAIVE_PASS_B64 = 30
  const val IS_LOCKED = 31
  const val LOCK_PASSWORD_HASH = 32
  const val EXPIRATION_DATE = 33
  const val ALLOW_SHARING = 34
  const val BOUND_DEVICE_ID = 35
  const val RESOLVERS_HIDDEN = 36
  /**
   * Despite the similar name, this is its own slot and is separate from RESOLVERS_HIDDEN at 36.
   */
  const val HIDDEN_RESOLVERS = 37
  const val NOIZDNS_STEALTH = 38
  const val DNS_PAYLOAD_SIZE = 39
  const val SOCKS5_SERVER_PORT = 40
  const val VAYDNS_DNSTT_COMPAT = 41
  const val VAYDNS_RECORD_TYPE = 42
  const val VAYDNS_MAX_QNAME_LEN = 43
  const val VAYDNS_RPS = 44
  const val VAYDNS_IDLE_TIMEOUT = 45
  const val VAYDNS_KEEPALIVE = 46
  const val VAYDNS_UDP_TIMEOUT = 47
  const val VAYDNS_MAX_NUM_LABELS = 48
  const val VAYDNS_CLIENT_ID_SIZE = 49
  const val SSH_TLS_ENABLED = 50
  const val SSH_TLS_SNI = 51
  const val SSH_HTTP_PROXY_HOST = 52
  const val SSH_HTTP_PROXY_PORT = 53
  const val SSH_HTTP_PROXY_CUSTOM_HOST = 54
  const val SSH_WS_ENABLED = 55
  const val SSH_WS_PATH = 56
  const val SSH_WS_USE_TLS = 57
  const val SSH_WS_CUSTOM_HOST = 58
  const val SSH_PAYLOAD_B64 = 59
  const val RESOLVER_MODE = 60
  const val RR_SPREAD_COUNT = 61
  const val VLESS_UUID = 62
  const val VLESS_SECURITY = 63
  const val VLESS_TRANSPORT = 64
  const val VLESS_WS_PATH = 65
  const val CDN_IP = 66
  const val CDN_PORT = 67
  const val SNI_FRAGMENT_ENABLED = 68
  const val SNI_FRAGMENT_STRATEGY = 69
  const val SNI_FRAGMENT_DELAY_MS = 70
  /**
   * Slot 71 keeps a constant of its own, so the numbering runs unbroken from 70 to 72.
   */
  const val RESERVED_71 = 71
  const val CH_PADDING_ENABLED = 72
  const val WS_HEADER_OBFUSCATION = 73
  const val WS_PADDING_ENABLED = 74
  const val SNI_SPOOF_TTL = 75
  const val FAKE_DECOY_HOST = 76
  const val TCP_MAX_SEG = 77
  const val SPLIT_OVERRIDE_ENABLED = 78
  const val SPLIT_ENABLED = 79
  const val SPLIT_MODE = 80
  const val SPLIT_APPS = 81
  const val MANAGED_DNS_OVERRIDE_ALLOWED = 82
  const val MANAGED_SPLIT_OVERRIDE_ALLOWED = 83
  const val VLESS_SNI = 84
  const val PROFILE_DNS_MODE = 85
  const val PROFILE_DNS_PRIMARY = 86
  const val PROFILE_DNS_FALLBACK = 87
  const val PROFILE_BOOTSTRAP_DNS_MODE = 88
  const val TRUST_TUNNEL_ADDRESSES_B64 = 89
  const val TRUST_TUNNEL_USER = 90
  const val TRUST_TUNNEL_PASS_B64 = 91
  const val TRUST_TUNNEL_DNS_UPSTREAMS_B64 = 92
  const val TRUST_TUNNEL_UPSTREAM_PROTOCOL = 93
  const val TRUST_TUNNEL_ANTI_DPI = 94
  const val TRUST_TUNNEL_CUSTOM_SNI = 95
  const val TRUST_TUNNEL_CLIENT_RANDOM = 96
  const val TRUST_TUNNEL_CERTIFICATE_B64 = 97
  const val TRUST_TUNNEL_SKIP_VERIFICATION = 98
  const val TRUST_TUNNEL_HAS_IPV6 = 99
  const val TRUST_TUNNEL_MTU = 100
  const val NOIZ_POLL_JITTER = 101
  const val NOIZ_BURST_MODE = 102
  const val NOIZ_COVER_QUERIES_RPS = 103
  const val NOIZ_JITTER_MIN_MS = 104
  const val NOIZ_JITTER_MAX_MS = 105
  const val NOIZ_EXTRA_PADDING_MIN_BYTES = 106
  /**
   * This is the highest slot, which is why CURRENT_FIELD_COUNT is 108.
   */
  const val NOIZ_EXTRA_PADDING_MAX_BYTES = 107
}
