/*
 * Holds a profile's routing settings: version, on/off flag, group order and member order.
 */
package app.stop1984.core.account

data class ProfileRouting(
    val version: Int,
    val enabled: Boolean,
    val groupOrder: Int,
    val memberOrder: Int,
)
