/*
 * A singleton function object, usable wherever a (String) -> Nothing? lambda is expected.
 */
package app.stop1984.core.credential

/** Coordinator callback that ignores its argument and always yields null. */
internal object CredentialEnrollmentCoordinatorCallback : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
