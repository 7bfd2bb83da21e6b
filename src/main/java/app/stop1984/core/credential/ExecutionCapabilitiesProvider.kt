/*
 * Supplies the current ExecutionCapabilities, which are checked when they are built.
 */
package app.stop1984.core.credential

interface ExecutionCapabilitiesProvider {
    fun current(): ExecutionCapabilities
}
