/*
 * Single source of credentials; if it throws, DeviceSessionAccountApi returns Failed.
 */
package app.stop1984.core.account

fun interface DeviceSessionProvider {
    fun getCredentials(): DeviceSessionCredentials
}
