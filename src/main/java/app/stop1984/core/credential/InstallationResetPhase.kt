/*
 * Serializable reset phases, declared in order from PREPARE to COMPLETE.
 */
package app.stop1984.core.credential

import kotlinx.serialization.Serializable

@Serializable
enum class InstallationResetPhase {
  PREPARE,
  OWNER,
  FINALIZE,
  APPLY,
  REPLACEMENT,
  COMPLETE,
}
