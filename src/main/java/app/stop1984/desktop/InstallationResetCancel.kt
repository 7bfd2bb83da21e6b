/*
 * Cancels the installation reset through the composition's installationReset and returns the view
 * it reports.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.InstallationResetView

internal suspend fun cancelInstallationReset(
    phase9Composition: DesktopPhase9Composition,
): InstallationResetView = phase9Composition.installationReset.cancel()
