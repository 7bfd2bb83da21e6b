/*
 * Managed handover target, its stage, and a health check count starting at zero.
 */
package app.stop1984.shared.logic

data class FreedomManagedHandover(
    val targetProfileUri: String,
    val stage: ManagedHandoverStage,
    val healthChecks: Int = 0,
)
