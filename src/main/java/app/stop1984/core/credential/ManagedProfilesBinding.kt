/*
 * Validates a device binding's five identifiers on construction, throwing IllegalArgumentException
 * at the first that fails its pattern.
 */
package app.stop1984.core.credential

data class ManagedProfilesBinding(
  val deviceId: String,
  val accountDeviceBindingId: String,
  val installationLineageId: String,
  val installationId: String,
  val keyId: String,
) {
  init {
    // Device id must also be 1 to 128 characters long, on top of its pattern.
    require(deviceId.length in 1..128 && DEVICE_ID.matches(deviceId))
    require(ACCOUNT_DEVICE_BINDING_ID.matches(accountDeviceBindingId))
    require(INSTALLATION_LINEAGE_ID.matches(installationLineageId))
    require(INSTALLATION_ID.matches(installationId))
    require(KEY_ID.matches(keyId))
  }
}
