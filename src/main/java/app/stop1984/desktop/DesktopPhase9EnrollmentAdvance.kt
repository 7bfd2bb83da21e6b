/*
 * A single suspending step, implementable as a lambda, that advances one device's enrollment and
 * returns a readiness result.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.WindowsCredentialReadinessResult

internal fun interface DesktopPhase9EnrollmentAdvance {
    suspend fun advanceEnrollment(deviceId: String): WindowsCredentialReadinessResult
}
