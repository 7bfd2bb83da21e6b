/*
 * Persists reset state; load returns null when no state is stored.
 */
package app.stop1984.core.credential

interface InstallationResetStore {
  fun load(): InstallationResetState?

  fun save(state: InstallationResetState)

  fun clear()
}
