/*
 * Creates DesktopDiagnostics, returning null instead of propagating any construction failure.
 */
package app.stop1984.desktop

internal fun createDesktopDiagnostics(baseUrl: String, deviceId: String, appVersion: String): DesktopDiagnostics? = runCatching {
    DesktopDiagnostics(baseUrl, deviceId, appVersion)
}.getOrNull()
