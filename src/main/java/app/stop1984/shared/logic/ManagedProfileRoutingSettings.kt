/*
 * Flat settings record for one managed profile: its names, tunnel type, selection, allowed DNS and
 * split overrides, identity conflict and current routing override.
 */
package app.stop1984.shared.logic

import app.stop1984.core.access.ProfileCapabilities
import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.routing.ProfileRoutingOverride

/**
 * Origin defaults to STOP1984_MANAGED, but capabilities has no default and must always be
 * supplied.
 */
data class ManagedProfileRoutingSettings(
    val label: String,
    val displayName: String,
    val tunnelType: TunnelType,
    val isSelected: Boolean,
    val dnsOverrideAllowed: Boolean,
    val splitOverrideAllowed: Boolean,
    val identityConflict: Boolean,
    val routingOverride: ProfileRoutingOverride?,
    val origin: ProfileOrigin = ProfileOrigin.STOP1984_MANAGED,
    val capabilities: ProfileCapabilities
)
