/*
 * A suspending contract that binds a pending key handle for a device.
 */
package app.stop1984.core.credential

interface CredentialEnrollmentCapabilitySource {
    suspend fun bindFresh(deviceId: String, pendingKeyHandle: String): CredentialEnrollmentCapabilityResult
}
