/*
 * Suspending source of the current capabilities, which may return null.
 */
package app.stop1984.core.credential

interface TargetOnlyExecutionCapabilitiesProvider {
    suspend fun current(): TargetOnlyExecutionCapabilities?
}
