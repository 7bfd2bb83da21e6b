/*
 * Records how shield delivery was observed: legacy, prepared with an optional staged anchor, or
 * enforced with an optional floor anchor.
 */
package app.stop1984.shared.stopshield

sealed interface StopShieldDeliveryEvidence {
    data object Legacy : StopShieldDeliveryEvidence
    data class Prepared(val stagedFreshnessAnchor: String?) : StopShieldDeliveryEvidence
    data class Enforced(val bundleFloorAnchor: String?) : StopShieldDeliveryEvidence
}
