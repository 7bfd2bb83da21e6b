/*
 * Declares suspending calls for registering a device, getting a temporary profile, and starting,
 * checking or cancelling a pairing, each returning a sealed result.
 */
package app.stop1984.core.bootstrap

interface BootstrapApi {
    suspend fun register(request: BootstrapDeviceRequest): BootstrapRegisterResult

    suspend fun exchangeTemporary(request: BootstrapDeviceRequest): BootstrapTemporaryResult

    suspend fun startPairing(request: BootstrapDeviceRequest): PairingStartResult

    suspend fun pairingStatus(request: PairingStatusRequest): PairingStatusResult

    /**
     * Takes the same request as pairingStatus and returns the same result type.
     */
    suspend fun cancelPairing(request: PairingStatusRequest): PairingStatusResult
}
