/*
 * Connects and disconnects a Windows VPN service through a pipe client on behalf of the desktop
 * UI, and turns the service's replies into controller states and fixed Russian messages. start
 * checks the connection gate first. It then tries the target-only connector when both a
 * target-only config and a connector exist, and only a LegacyAllowed outcome falls through to the
 * user-local connect request, which runs under the orchestration mutex when one is supplied. Every
 * decoded reply passes through updateState, which stores lastState and notifies listeners, so
 * start, stop and refresh all share that state. All three public calls move to Dispatchers.IO
 * before any pipe I/O.
 */
package app.stop1984.desktop

import app.stop1984.core.credential.WindowsTargetOnlyConnectResult
import app.stop1984.core.credential.WindowsTargetOnlyConnector
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.ipc.IpcV3Response
import app.stop1984.core.ipc.IpcV3ResponseData
import app.stop1984.core.ipc.ServiceState
import app.stop1984.core.ipc.VpnServiceIpcV3
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnController
import app.stop1984.core.vpn.VpnControllerResult
import app.stop1984.core.vpn.VpnControllerState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("TooManyFunctions")
internal class WindowsIpcVpnController(
    private val pipeClient: DesktopVpnServiceV3Client = WindowsVpnServiceV3PipeClient(),
    private val configProvider: () -> TypedLaunchIntent?,
    private val targetOnlyConfigProvider: () -> TargetOnlyLaunchIntent?,
    private val targetOnlyCoordinator: WindowsTargetOnlyConnector?,
    private val deviceIdProvider: () -> String,
    private val orchestrationMutex: WindowsTargetOnlyOrchestrationMutex?,
    private val connectionAllowed: () -> Boolean,
) : VpnController {
    /**
     * Callbacks called by updateState with every new state. Because this is a set, the same
     * function instance is notified at most once per update.
     */
    private val listeners = mutableSetOf<(VpnControllerState) -> Unit>()

    /**
     * Starts as IDLE. refresh uses it as the base when the pipe call fails, and toControllerState
     * uses it when a reply has no status data.
     */
    private var lastState = VpnControllerState(status = VpnConnectionStatus.IDLE)

    @Suppress("ReturnCount")
    override suspend fun start(): VpnControllerResult =
        withContext(Dispatchers.IO) {
            // The request is logged before the gate check, so rejected attempts are still
            // recorded.
            DesktopDiagnosticLog.record(DesktopDiagnosticEvent.CONNECTION_REQUESTED)
            // startUserLocal checks the gate again, so its value is re-read after any wait on the
            // mutex.
            if (!connectionAllowed()) {
                return@withContext VpnControllerResult.Failed(
                    "Подключение приостановлено до завершения перепривязки устройства",
                )
            }
            val targetOnly = targetOnlyConfigProvider()
            val coordinator = targetOnlyCoordinator
            // The target-only path runs only when both the config and the connector are present;
            // otherwise control goes straight to the user-local start.
            if (targetOnly != null && coordinator != null) {
                when (val result = coordinator.connect(
                    deviceId = deviceIdProvider(),
                    managedLabel = targetOnly.managedLabel,
                    localPolicy = targetOnly.localPolicy,
                )) {
                    is WindowsTargetOnlyConnectResult.Connected -> {
                        // A Connected result is confirmed with a fresh status request. Any status
                        // other than CONNECTED, for example CONNECTING, ends as Failed with the
                        // generic service message, though listeners still receive that refreshed
                        // state.
                        val state = refresh()
                        return@withContext if (state.status == VpnConnectionStatus.CONNECTED) {
                            VpnControllerResult.Success
                        } else {
                            VpnControllerResult.Failed(
                                "Не удалось выполнить запрос к VPN-службе",
                            )
                        }
                    }
                    is WindowsTargetOnlyConnectResult.Retryable ->
                        return@withContext VpnControllerResult.Failed(safeTargetOnlyError(result.code))
                    is WindowsTargetOnlyConnectResult.Failed ->
                        return@withContext VpnControllerResult.Failed(safeTargetOnlyError(result.code))
                    // Legacy profiles continue with the user-local connection below.
                    WindowsTargetOnlyConnectResult.LegacyAllowed -> Unit
                }
            }
            // Without a mutex, the user-local start runs directly.
            val mutex = orchestrationMutex
            if (mutex == null) {
                startUserLocal()
            } else {
                // A null result from the lock falls back to an unguarded user-local start.
                mutex.withLock { startUserLocal() }
                    ?: startUserLocal()
            }
        }

    /**
     * A null launch intent fails without contacting the service. A pipe failure gives the "service
     * unavailable" message without changing state. A reply that cannot be decoded goes through
     * parseFailure, which also publishes an ERROR state.
     */
    private fun startUserLocal(): VpnControllerResult {
        if (!connectionAllowed()) {
            return VpnControllerResult.Failed(
                "Подключение приостановлено до завершения перепривязки устройства",
            )
        }
        val intent = configProvider() ?: return VpnControllerResult.Failed(
            "Защищённое подключение для выбранного профиля ещё недоступно",
        )
        // The fixed request id is passed to decodeResponse as the expected id when the reply is
        // parsed.
        val request = VpnServiceIpcV3.connectUserLocalRequest(
            requestId = "ui-connect",
            transport = intent.transport,
            profile = intent.profile,
            localPolicy = intent.localPolicy,
            trafficLimitBytes = intent.trafficLimitBytes,
        )
        return pipeClient.send(request)
            .fold(
                onSuccess = { bodyText ->
                    runCatching { responseResult(bodyText = bodyText, requestId = request.requestId) }
                        .getOrElse { parseFailure() }
                },
                onFailure = { VpnControllerResult.Failed("Служба VPN временно недоступна") },
            )
    }

    /**
     * Unlike start, this has no gate and no mutex, so a disconnect is sent even while connecting
     * is suspended.
     */
    override suspend fun stop(): VpnControllerResult =
        withContext(Dispatchers.IO) {
            DesktopDiagnosticLog.record(DesktopDiagnosticEvent.DISCONNECT_REQUESTED)
            val request = VpnServiceIpcV3.disconnectRequest(requestId = "ui-disconnect")
            pipeClient.send(request)
                .fold(
                    onSuccess = { bodyText ->
                        runCatching { responseResult(bodyText = bodyText, requestId = request.requestId) }
                            .getOrElse { parseFailure() }
                    },
                    onFailure = { VpnControllerResult.Failed("Служба VPN временно недоступна") },
                )
        }

    /**
     * There are three outcomes. A decoded reply becomes a full state. A decode or require failure
     * becomes a fresh ERROR state that drops transport and traffic fields. A pipe failure keeps
     * lastState with only lastError replaced, so the status shown does not change. All three go
     * through updateState.
     */
    override suspend fun refresh(): VpnControllerState =
        withContext(Dispatchers.IO) {
            val request = VpnServiceIpcV3.statusRequest(requestId = "ui-status")
            val state = pipeClient.send(request)
                .fold(
                    onSuccess = { bodyText ->
                        runCatching {
                            toControllerState(
                                VpnServiceIpcV3.decodeResponse(
                                    text = bodyText,
                                    expectedRequestId = request.requestId,
                                ),
                            )
                        }.getOrElse {
                            VpnControllerState(
                                status = VpnConnectionStatus.ERROR,
                                lastError = "Служба VPN вернула некорректный ответ",
                            )
                        }
                    },
                    onFailure = {
                        lastState.copy(lastError = "Служба VPN временно недоступна")
                    },
                )
            updateState(state = state)
            state
        }

    /**
     * The state is published even when ok is false, before the result is chosen. An exception from
     * decoding or from toControllerState propagates to the callers' runCatching, which turns it
     * into parseFailure.
     */
    private fun responseResult(bodyText: String, requestId: String): VpnControllerResult {
        val response = VpnServiceIpcV3.decodeResponse(text = bodyText, expectedRequestId = requestId)
        updateState(state = toControllerState(response))
        return if (response.ok) {
            VpnControllerResult.Success
        } else {
            VpnControllerResult.Failed(safeProductError(response = response))
        }
    }

    private fun toControllerState(response: IpcV3Response): VpnControllerState {
        val status = response.data as? IpcV3ResponseData.Status
        // A successful reply must carry Status data; a failed reply may carry it or not. Breaking
        // this throws IllegalArgumentException.
        require(response.ok && status != null || !response.ok) { "VPN service status data is missing" }
        // This is reached only for a failed reply without status. It keeps the previous transport
        // and traffic fields, but sets ERROR and a message taken from the reply's error code.
        if (status == null) {
            return lastState.copy(
                status = VpnConnectionStatus.ERROR,
                lastError = safeProductError(response = response),
            )
        }
        // A failed reply that still carries Status data is mapped like a successful one. lastError
        // is empty when no safeErrorCode is present.
        return VpnControllerState(
            status = toConnectionStatus(status.state),
            activeEngine = status.activeTransport?.engineName.orEmpty(),
            lastError = status.safeErrorCode?.let { errorCode -> safeProductError(errorCode = errorCode) }.orEmpty(),
            trafficSessionId = status.trafficSessionId,
            rxBytes = status.rxBytes,
            txBytes = status.txBytes,
            trafficAvailable = status.trafficAvailable,
        )
    }

    private fun safeProductError(response: IpcV3Response): String =
        safeProductError(errorCode = response.error?.code)

    /**
     * A diagnostic event is written only when the status or the error text changes. A tick that
     * changes only rxBytes from 100 to 200 is stored and sent to listeners but not logged.
     */
    private fun updateState(state: VpnControllerState) {
        if (state.status != lastState.status || state.lastError != lastState.lastError) {
            DesktopDiagnosticLog.record(
                DesktopDiagnosticEvent.CONNECTION_STATE,
                state.status.name,
            )
        }
        lastState = state
        // Listeners run synchronously on the caller's thread, which is an IO dispatcher thread for
        // every public call here.
        listeners.forEach { listener -> listener(state) }
    }

    /**
     * This replaces the whole state, so transport, session and byte counters are reset to the
     * defaults of VpnControllerState.
     */
    private fun parseFailure(): VpnControllerResult {
        updateState(
            VpnControllerState(
                status = VpnConnectionStatus.ERROR,
                lastError = "Служба VPN вернула некорректный ответ",
            ),
        )
        return VpnControllerResult.Failed("Служба VPN вернула некорректный ответ")
    }

    @Suppress("CyclomaticComplexMethod")
    private companion object {
        /**
         * Known service codes map to fixed texts. null and unknown codes share one generic
         * message, so raw codes never reach the returned text.
         */
        fun safeProductError(errorCode: String?): String = when (errorCode) {
            "ENGINE_START_FAILED" -> "Не удалось запустить VPN. Повторите попытку"
            "ENGINE_RUNTIME_FAILED" -> "VPN-подключение неожиданно остановилось"
            "IPC_RENDERER_UNAVAILABLE" ->
                "Защищённый модуль подключения временно недоступен"
            "IPC_RENDERER_FAILED" ->
                "Защищённый модуль подключения завершился с ошибкой"
            "IPC_INVALID_COMMAND",
            "IPC_REQUEST_TOO_LARGE",
            "IPC_CALLER_SESSION_MISMATCH",
            "IPC_CALLER_NOT_INTERACTIVE",
            "IPC_USER_LOCAL_PROFILE_INVALID",
                -> "VPN-служба отклонила запрос"
            "IPC_UNSUPPORTED_SCHEMA" -> "Обновите приложение Stop1984"
            "ENGINE_STOP_FAILED" -> "Не удалось корректно остановить VPN"
            null -> "Не удалось выполнить запрос к VPN-службе"
            else -> "Не удалось выполнить запрос к VPN-службе"
        }
        /**
         * The when has no else branch, so it must cover every ServiceState value, and a new value
         * makes this fail to compile.
         */
        fun toConnectionStatus(state: ServiceState): VpnConnectionStatus = when (state) {
            ServiceState.CONNECTING -> VpnConnectionStatus.CONNECTING
            ServiceState.CONNECTED -> VpnConnectionStatus.CONNECTED
            ServiceState.DISCONNECTING -> VpnConnectionStatus.DISCONNECTING
            ServiceState.ERROR -> VpnConnectionStatus.ERROR
            ServiceState.IDLE -> VpnConnectionStatus.IDLE
        }

        /**
         * INSTALLATION_RESET_IN_PROGRESS gives the same text as the local connection gate. Any
         * unlisted code gives a generic rejection.
         */
        fun safeTargetOnlyError(errorCode: String): String = when (errorCode) {
            "MANAGED_ENGINE_NOT_AVAILABLE" ->
                "Этот защищённый профиль пока не поддерживается на устройстве"
            "CONTROL_PLANE_UNAVAILABLE", "LOCAL_AUTHORITY_UNAVAILABLE" ->
                "Защищённые данные подключения временно недоступны"
            "MANAGED_CLIENT_CAPABILITIES_EXPIRED" ->
                "Защищённый профиль требует обновления перед подключением"
            "INSTALLATION_RESET_IN_PROGRESS" ->
                "Подключение приостановлено до завершения перепривязки устройства"
            else -> "Защищённое подключение отклонено"
        }
    }
}
