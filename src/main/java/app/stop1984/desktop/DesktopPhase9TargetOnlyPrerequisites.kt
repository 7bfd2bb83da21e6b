/*
 * Gathers what trigger needs. It is ready only with a non-blank device id, Active enrollment and
 * reset permission.
 */
package app.stop1984.desktop

internal data class DesktopPhase9TargetOnlyPrerequisites(
    val deviceId: String,
    val enrollmentState: DesktopPhase9EnrollmentState,
    val accountId: Long?,
    val resetAllowsDelivery: Boolean,
) {
    val ready: Boolean
        get() = deviceId.isNotBlank() &&
            enrollmentState is DesktopPhase9EnrollmentState.Active &&
            resetAllowsDelivery
}
