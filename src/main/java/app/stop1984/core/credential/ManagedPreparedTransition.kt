/*
 * Construction throws IllegalArgumentException when any field fails its pattern, so every instance
 * holds pattern-matching identifiers and digests.
 */
package app.stop1984.core.credential

data class ManagedPreparedTransition(
  val binding: ManagedProfilesBinding,
  val transitionId: String,
  val preparedBundleId: String,
  val preparedBundleDigest: String,
  val connectionId: String,
  val localPolicyDigest: String,
) {
  init {
    require(TRANSITION_ID.matches(transitionId))
    require(BUNDLE_ID.matches(preparedBundleId))
    // Both digests must match the same BASE64URL_256 pattern.
    require(BASE64URL_256.matches(preparedBundleDigest))
    require(CONNECTION_ID.matches(connectionId))
    require(BASE64URL_256.matches(localPolicyDigest))
  }
}
