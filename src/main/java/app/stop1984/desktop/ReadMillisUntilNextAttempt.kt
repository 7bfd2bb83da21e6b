/*
 * Reads, without suspending, how many milliseconds the installation reset reports before the next
 * attempt.
 */
package app.stop1984.desktop

internal fun readMillisUntilNextAttempt(phase9Composition: DesktopPhase9Composition): Long {
    return phase9Composition.installationReset.millisUntilNextAttempt()
}
