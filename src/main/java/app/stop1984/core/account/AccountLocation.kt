/*
 * Location choice with a code, a display label and a flag marking the default.
 */
package app.stop1984.core.account

data class AccountLocation(
    val code: String,
    val label: String,
    val isDefault: Boolean
) {
    override fun toString(): String =
        "AccountLocation(code=$code, label=$label, isDefault=$isDefault)"
}
