/*
 * Starts an installation reset for target through the composition's installationReset and returns
 * the view it reports.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.InstallationResetView

internal suspend fun beginInstallationReset(
    phase9Composition: DesktopPhase9Composition,
    target: Long,
): InstallationResetView = phase9Composition.installationReset.begin(target)
