/*
 * Holds the SID string and session ID that scope single-instance object names.
 */
package app.stop1984.desktop

internal data class WindowsUserIdentity(
    val userSid: String,
    val sessionId: Int,
)
