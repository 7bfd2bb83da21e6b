/*
 * Holds the inputs to trigger: ready needs a non-blank device id and all three flags true, while
 * accountId only detects account changes.
 */
package app.stop1984.desktop

internal data class DesktopPhase9EnrollmentPrerequisites(
    val deviceId: String,
    val accountBound: Boolean,
    val deviceSessionReady: Boolean,
    val accountId: Long?,
    val resetAllowsEnrollment: Boolean,
) {
    val ready: Boolean
        get() = deviceId.isNotBlank() &&
            accountBound &&
            deviceSessionReady &&
            resetAllowsEnrollment
}
