/*
 * Lists the outcomes of registering a device; because the interface is sealed, a when over it must
 * handle every case.
 */
package app.stop1984.core.bootstrap

sealed interface BootstrapRegisterResult {
    data class Success(val created: Boolean) : BootstrapRegisterResult

    /**
     * Only Success and Failed carry data; the other outcomes are singletons.
     */
    data object Conflict : BootstrapRegisterResult

    data object InvalidSession : BootstrapRegisterResult

    data object RateLimited : BootstrapRegisterResult

    data object Unreachable : BootstrapRegisterResult

    data class Failed(val message: String) : BootstrapRegisterResult
}
