/*
 * Builds the kernel object names and the SDDL access string, both scoped to one user SID and
 * session.
 */
@file:JvmName("WindowsSingleInstanceKt")

package app.stop1984.desktop

internal fun singleInstanceObjectNames(
    userSid: String,
    sessionId: Int,
): SingleInstanceObjectNames {
    validateUserSid(userSid)
    require(sessionId >= 0) { "Invalid Windows session ID" }
    // For SID S-1-2-3 in session 1, the mutex becomes Local\Stop1984.Desktop.S-1-2-3.1.Mutex.v1,
    // which is in the session-local namespace.
    val scope = "$userSid.$sessionId"
    return SingleInstanceObjectNames(
        mutex = "Local\\Stop1984.Desktop.$scope.Mutex.v1",
        activationEvent = "Local\\Stop1984.Desktop.$scope.Activate.v1",
    )
}

internal fun singleInstanceSecurityDescriptor(userSid: String): String {
    validateUserSid(userSid)
    // The protected DACL grants generic-all only to SYSTEM and the given user.
    return "D:P(A;;GA;;;SY)(A;;GA;;;$userSid)"
}

private fun validateUserSid(userSid: String) {
    // Only "S-" followed by digits and dashes passes, so the SID adds no other characters to names
    // or SDDL.
    require(userSid.matches(Regex("S-[0-9-]+"))) { "Invalid Windows user SID" }
}
