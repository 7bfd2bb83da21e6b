/*
 * Mutable fields with no synchronization. All of them are null until set, except routingPolicy,
 * which starts as a default RoutingPolicy.
 */
package app.stop1984.desktop

import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.profile.Profile
import app.stop1984.core.routing.ProfileRoutingOverride
import app.stop1984.core.routing.RoutingPolicy

/**
 * Holds the profile and routing settings chosen for a launch.
 */
internal class LaunchProfileHolder {
    var profile: Profile? = null
    /**
     * Null means no traffic limit value has been assigned yet.
     */
    var trafficLimitBytes: Long? = null
    var origin: ProfileOrigin? = null
    var managedLabel: String? = null
    var routingPolicy: RoutingPolicy = RoutingPolicy()
    var profileOverride: ProfileRoutingOverride? = null
}
