package app.stop1984.core.credential

/**
 * One profile entry of the Windows target-only sync view.
 */
data class WindowsTargetOnlySyncProfile(
    val profileId: String,
    val managedLabel: String,
)
