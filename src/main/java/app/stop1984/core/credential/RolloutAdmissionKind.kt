/*
 * Maps admission kinds to wire strings and parses them back.
 */
package app.stop1984.core.credential

/** Client request kind and its wire value. */
enum class RolloutAdmissionKind(val wireValue: String) {
    ENROLLMENT("enrollment"),
    PREPARE("prepare"),
    ENFORCE("enforce"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match: an unknown value such as "Enforce" throws
         * IllegalStateException.
         */
        fun fromWireValue(value: String): RolloutAdmissionKind =
            checkNotNull(entries.singleOrNull { it.wireValue == value }) {
                "rollout admission kind is invalid"
            }
    }
}
