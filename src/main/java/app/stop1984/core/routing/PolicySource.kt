/*
 * Three fixed policy source values: LOCAL, PROFILE and MANAGED_LOCK.
 */
package app.stop1984.core.routing

enum class PolicySource {
    LOCAL,
    PROFILE,
    MANAGED_LOCK,
}
