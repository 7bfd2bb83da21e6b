/*
 * Holds two object names, a mutex and an activation event, as one value.
 */
package app.stop1984.desktop

data class SingleInstanceObjectNames(
    val mutex: String,
    val activationEvent: String,
)
