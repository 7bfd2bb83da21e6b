/*
 * How far a capability set may be trusted right now: verified, cached, or unknown.
 */
package app.stop1984.core.access

enum class CapabilityAuthority { VERIFIED, CACHED, UNKNOWN }
