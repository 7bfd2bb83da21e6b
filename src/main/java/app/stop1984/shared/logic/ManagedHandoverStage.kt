/*
 * Saved stage of the switch from temporary to managed access; the repository stores its name.
 */
package app.stop1984.shared.logic

enum class ManagedHandoverStage {
    PREPARED,
    TEMP_STOPPING,
    MANAGED_STARTING,
    ROLLBACK_STOPPING,
    TEMP_RESTARTING,
    FAILED,
}
