/*
 * Suspends while the composition's installation reset advances, and returns the view it produces.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.InstallationResetView

internal suspend fun advanceInstallationReset(phase9Composition: DesktopPhase9Composition): InstallationResetView {
    return phase9Composition.installationReset.advance()
}
