/*
 * Supplies device metadata for the desktop build: the platform is always "windows", the OS name
 * comes from the os.name system property, and the version comes from desktopAppVersion().
 */
package app.stop1984.desktop

import app.stop1984.shared.logic.DeviceMetadata
import app.stop1984.shared.logic.DeviceMetadataProvider

internal class DesktopDeviceMetadataProvider : DeviceMetadataProvider {
    override val deviceMetadata: DeviceMetadata
        get() {
            val osName = System.getProperty("os.name").orEmpty()
            // A missing or blank property falls back to "Windows", so the reported name is never
            // empty.
            val displayName = osName.ifBlank { "Windows" }
            return DeviceMetadata(
                type = "windows",
                model = displayName,
                appVersion = desktopAppVersion(),
            )
        }
}
