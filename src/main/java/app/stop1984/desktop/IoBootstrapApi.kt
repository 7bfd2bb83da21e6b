/*
 * Wraps another BootstrapApi and runs each of its calls on the IO dispatcher. Callers on any
 * coroutine context can then make registration, temporary-exchange and pairing requests without
 * blocking their own thread. Every method passes its request through unchanged and returns the
 * delegate's result.
 */
package app.stop1984.desktop

import app.stop1984.core.bootstrap.BootstrapApi
import app.stop1984.core.bootstrap.BootstrapDeviceRequest
import app.stop1984.core.bootstrap.BootstrapRegisterResult
import app.stop1984.core.bootstrap.BootstrapTemporaryResult
import app.stop1984.core.bootstrap.PairingStartResult
import app.stop1984.core.bootstrap.PairingStatusRequest
import app.stop1984.core.bootstrap.PairingStatusResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The delegate does the actual work, and this class adds only the dispatcher switch. Any exception
 * thrown by the delegate propagates out of withContext to the caller.
 */
internal class IoBootstrapApi(
    private val delegate: BootstrapApi,
) : BootstrapApi {
    override suspend fun register(request: BootstrapDeviceRequest): BootstrapRegisterResult =
        withContext(Dispatchers.IO) {
            delegate.register(request)
        }

    override suspend fun exchangeTemporary(request: BootstrapDeviceRequest): BootstrapTemporaryResult =
        withContext(Dispatchers.IO) {
            delegate.exchangeTemporary(request)
        }

    override suspend fun startPairing(request: BootstrapDeviceRequest): PairingStartResult =
        withContext(Dispatchers.IO) {
            delegate.startPairing(request)
        }

    override suspend fun pairingStatus(request: PairingStatusRequest): PairingStatusResult =
        withContext(Dispatchers.IO) {
            delegate.pairingStatus(request)
        }

    override suspend fun cancelPairing(request: PairingStatusRequest): PairingStatusResult =
        withContext(Dispatchers.IO) {
            delegate.cancelPairing(request)
        }

}
