/*
 * A fun interface, so a lambda can supply the current route.
 */
package app.stop1984.core.account

fun interface BackendRouteProvider {
    fun currentRoute(): BackendRoute
}
