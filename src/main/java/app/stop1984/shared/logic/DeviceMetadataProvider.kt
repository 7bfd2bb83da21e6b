/*
 * Supplies the current device's metadata to the shared logic code.
 */
package app.stop1984.shared.logic

interface DeviceMetadataProvider {
    val deviceMetadata: DeviceMetadata
}
