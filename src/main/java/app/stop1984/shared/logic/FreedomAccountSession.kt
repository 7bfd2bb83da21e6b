/*
 * Account session whose user ID and token are both null when absent.
 */
package app.stop1984.shared.logic

data class FreedomAccountSession(
    val userId: Long? = null,
    val token: String? = null,
)
