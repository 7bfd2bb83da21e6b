/*
 * Exposes a reference to DnsUpstream's canonicalValue for passing as a mapping.
 */
package app.stop1984.shared.ui

import app.stop1984.core.routing.DnsUpstream

internal val upstreamCanonicalValue = DnsUpstream::canonicalValue
