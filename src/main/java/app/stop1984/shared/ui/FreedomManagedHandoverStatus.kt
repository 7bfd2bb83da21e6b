/*
 * Stage of the switch from temporary to managed access as the freedom screen shows it.
 */
package app.stop1984.shared.ui

enum class FreedomManagedHandoverStatus {
    NONE,
    PREPARING,
    SWITCHING,
    VERIFYING,
    RESTORING_TEMPORARY,
    FAILED,
}
