package app.stop1984.desktop

import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.account.ProfilesSyncResult
import app.stop1984.core.credential.WindowsTargetOnlyOrchestrationMutex
import app.stop1984.core.ipc.IpcV3Transport
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.core.vpn.VpnControllerResult
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.stop1984.shared.logic.Rig
import stubs.vpnservice.VpnServiceStandIn

class VpnServiceRelayControllerTest {
    /**
     * Local policy in the IPC shape: profile DNS over the tunnel, split tunneling off, no LAN
     * bypass.
     */
    private val policy = Json.parseToJsonElement(
        """{"dns":{"source":"profile","route":"vpn","upstreams":[]},"split":{"enabled":false,"mode":"disallow","domains":[],"applications":[]},"lan_bypass":false}""",
    ).jsonObject
    private val naive = Json.parseToJsonElement(
        """{"transport":"naive","host":"vpn.example","port":443,"username":"u","password":"p","tls_server_name":"vpn.example"}""",
    ).jsonObject

    /** The controller's relay joined to the VPN service stand-in over piped streams. */
    private fun relayToStandIn(): DesktopVpnRelay {
        // Each pipe gets a 1 MiB buffer (1 shl 20 = 1,048,576 bytes), so a writer blocks only if
        // that much sits unread.
        val toService = PipedInputStream(1 shl 20)
        val fromService = PipedInputStream(1 shl 20)
        val clientOut = PipedOutputStream(toService)
        val serviceOut = PipedOutputStream(fromService)
        thread(isDaemon = true) { VpnServiceStandIn().serve(toService, serviceOut) }
        return FramedDesktopVpnRelay(fromService, clientOut)
    }

    /**
     * Every start renders the given profile as NAIVE with the fixed policy and the target-only
     * path off; allowed feeds connectionAllowed, and mutex becomes the orchestration lock.
     */
    private fun controller(
        client: DesktopVpnServiceV3Client,
        profile: JsonObject = naive,
        allowed: Boolean = true,
        mutex: WindowsTargetOnlyOrchestrationMutex? = null,
    ) =
        WindowsIpcVpnController(
            pipeClient = client,
            configProvider = { TypedLaunchIntent(IpcV3Transport.NAIVE, profile, policy, null) },
            targetOnlyConfigProvider = { null },
            targetOnlyCoordinator = null,
            deviceIdProvider = { "device-1" },
            orchestrationMutex = mutex,
            connectionAllowed = { allowed },
        )

    @Test
    fun connectsAndDisconnectsThroughTheServiceRelay() = runBlocking {
        val vpn = controller(WindowsVpnServiceV3PipeClient(relayToStandIn()))
        assertEquals(VpnConnectionStatus.IDLE, vpn.refresh().status)
        assertEquals(VpnControllerResult.Success, vpn.start())
        val connected = vpn.refresh()
        assertEquals(VpnConnectionStatus.CONNECTED, connected.status)
        assertEquals("sing_box", connected.activeEngine)
        assertEquals(VpnControllerResult.Success, vpn.stop())
        assertEquals(VpnConnectionStatus.IDLE, vpn.refresh().status)
    }

    @Test
    fun profileSyncStartsTheVpnAfterReleasingTheSharedOrchestrationLock() = runBlocking {
        // Joined as DesktopFreedomHost joins them: one orchestration lock for the profile sync and the VPN start.
        val mutex = WindowsTargetOnlyOrchestrationMutex()
        val rig = Rig(vpnController = controller(WindowsVpnServiceV3PipeClient(relayToStandIn()), mutex = mutex), orchestrationMutex = mutex)
        // A bound account whose profiles answer unbound falls back to temporary access, which connects.
        rig.account.bindPaid()
        rig.account.profiles = ProfilesSyncResult.Unbound
        withTimeout(10_000) { rig.controller.refreshAccount() }
        assertEquals(ProfileOrigin.TEMPORARY, rig.controller.selectedProfileOrigin)
        assertEquals(VpnConnectionStatus.CONNECTED, rig.controller.state.connectionStatus)
        // Binding again restores a successful managed profile sync, so the selection moves from
        // temporary to managed while the VPN stays connected and no handover is left pending.
        rig.account.bindPaid()
        withTimeout(10_000) { rig.controller.refreshAccount() }
        assertEquals(ProfileOrigin.STOP1984_MANAGED, rig.controller.selectedProfileOrigin)
        assertEquals(VpnConnectionStatus.CONNECTED, rig.controller.state.connectionStatus)
        assertNull(rig.repository.snapshot.managedHandover)
    }

    @Test
    fun rendererFailureAndClosedGateGiveFixedMessages() = runBlocking {
        val client = WindowsVpnServiceV3PipeClient(relayToStandIn())
        // A profile holding only its transport is refused by the renderer, so start fails with the
        // fixed renderer message and the state stays IDLE.
        val rejected = controller(client, profile = Json.parseToJsonElement("""{"transport":"naive"}""").jsonObject)
        assertEquals(VpnControllerResult.Failed("Защищённый модуль подключения завершился с ошибкой"), rejected.start())
        assertEquals(VpnConnectionStatus.IDLE, rejected.refresh().status)
        var sent = 0
        // The client counts its calls and would fail; with the gate closed, start returns the gate
        // message and sent stays 0, so the gate is checked before any request goes out.
        val gated = controller({ sent++; Result.failure(IllegalStateException()) }, allowed = false)
        assertEquals(
            VpnControllerResult.Failed("Подключение приостановлено до завершения перепривязки устройства"),
            gated.start(),
        )
        assertEquals(0, sent)
    }

    @Test
    fun malformedOrMissingRepliesAreRejected() = runBlocking {
        // A failing transport gives the same unavailable message both as stop's result and as
        // refresh's lastError.
        val unavailable = controller({ Result.failure(IllegalStateException("pipe")) })
        assertEquals(VpnControllerResult.Failed("Служба VPN временно недоступна"), unavailable.stop())
        assertEquals("Служба VPN временно недоступна", unavailable.refresh().lastError)
        // A reply for another request id, and an ok reply whose data is not a status, are both parse failures.
        val foreign = controller({ request -> Result.success(VERSION_REPLY.replace("ID", request.requestId + "x")) })
        assertEquals(VpnConnectionStatus.ERROR, foreign.refresh().status)
        // The id matches but the data is a version reply, so start cannot read it as a status.
        val notStatus = controller({ request -> Result.success(VERSION_REPLY.replace("ID", request.requestId)) })
        assertEquals(VpnControllerResult.Failed("Служба VPN вернула некорректный ответ"), notStatus.start())
        // An ok=false reply with ENGINE_START_FAILED maps to a fixed retry message, which refresh
        // then reports as lastError.
        val serviceError = controller({ request ->
            Result.success(
                """{"schema_version":3,"message_type":"response","request_id":"${request.requestId}","ok":false,""" +
                    """"error":{"code":"ENGINE_START_FAILED","message":"m","retryable":true,"recovery":"RETRY","correlation_id":"cor_AAAAAAAAAAAAAAAAAAAAAA"}}""",
            )
        })
        assertEquals(VpnControllerResult.Failed("Не удалось запустить VPN. Повторите попытку"), serviceError.start())
        assertEquals("Не удалось запустить VPN. Повторите попытку", serviceError.refresh().lastError)
    }

    @Test
    fun relayRejectsEmptyAndOversizedReplyFrames() {
        // Each relay's input holds only a reply length prefix, and its output goes to a buffer
        // that is never read.
        fun relayAnswering(length: Int) = FramedDesktopVpnRelay(length.toLittleEndianBytes().inputStream(), java.io.ByteArrayOutputStream())
        assertFailsWith<IllegalArgumentException> { relayAnswering(0).exchange(byteArrayOf(1)) }
        // A length of 65,537 is refused as well as 0, so reply sizes are bounded on both sides.
        assertFailsWith<IllegalArgumentException> { relayAnswering(65_537).exchange(byteArrayOf(1)) }
        // An empty request body is refused too, even with a valid length of 1 waiting.
        assertFailsWith<IllegalArgumentException> { relayAnswering(1).exchange(ByteArray(0)) }
    }

    private companion object {
        /**
         * A version reply whose ID placeholder the tests replace with the request id, or with a
         * changed one.
         */
        const val VERSION_REPLY =
            """{"schema_version":3,"message_type":"response","request_id":"ID","ok":true,"data":{"kind":"version","service_version":"1.0.0","ipc_schema_version":3}}"""
    }
}
