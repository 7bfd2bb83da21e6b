/*
 * Reads and replaces one stored WindowsManagedTransitionState as a whole value.
 */
package app.stop1984.core.credential

interface WindowsManagedTransitionStore {
    fun load(): WindowsManagedTransitionState
    fun save(state: WindowsManagedTransitionState)
}
