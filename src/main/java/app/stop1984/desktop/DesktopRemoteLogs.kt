/*
 * Creates DesktopDiagnostics, returning null instead of propagating any construction failure.
 */
package app.stop1984.desktop

fun createDesktopDiagnostics(baseUrl: String, deviceId: String, appVersion: String): DesktopDiagnostics? = runCatching {
    DesktopDiagnostics(baseUrl, deviceId, appVersion)
}.getOrNull()
