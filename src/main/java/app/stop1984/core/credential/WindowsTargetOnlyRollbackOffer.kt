/*
 * Groups the binding, transition id and prepared bundle id and digest that make up a rollback
 * offer.
 */
package app.stop1984.core.credential

data class WindowsTargetOnlyRollbackOffer(
    val binding: ManagedProfilesBinding,
    val transitionId: String,
    val preparedBundleId: String,
    val preparedBundleDigest: String,
)
