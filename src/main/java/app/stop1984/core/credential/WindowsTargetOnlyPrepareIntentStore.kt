/*
 * Holds at most one prepare intent, which is loaded and saved as a nullable value.
 */
package app.stop1984.core.credential

interface WindowsTargetOnlyPrepareIntentStore {
    fun load(): TargetOnlyPrepareIntent?

    fun save(intent: TargetOnlyPrepareIntent?)
}
