/*
 * Suspending source of the current capabilities.
 */
package app.stop1984.core.credential

interface TargetOnlyExecutionCapabilitiesProvider {
    suspend fun current(): TargetOnlyExecutionCapabilities
}
