/*
 * Holds reset status values; each defaults to null except cancellable, which defaults to false.
 */
package app.stop1984.core.credential

data class InstallationResetView(
    val phase: InstallationResetPhase? = null,
    val code: String? = null,
    val telegramUrl: String? = null,
    val targetAccountId: Long? = null,
    val cancellable: Boolean = false
)
