/*
 * Exercises the bootstrap, pairing and account clients end to end over HTTPS against a
 * BackendStandIn server. The tests cover registration, owner approval of a pairing code, account
 * binding, capability evaluation, profile sync, temporary access with its quota, device linking
 * and logout. Each test gets a fresh backend and a fresh session file. The bootstrap and account
 * clients share one transport and one session provider, so a session set up through pairing is
 * what the account calls send.
 */
package app.stop1984.core.bootstrap

import app.stop1984.core.access.AccountRole
import app.stop1984.core.access.CapabilityAuthority
import app.stop1984.core.access.ClientCapabilityPolicy
import app.stop1984.core.access.LegacyAccountEntitlement
import app.stop1984.core.account.AccountDeviceRequest
import app.stop1984.core.account.AccountFetchResult
import app.stop1984.core.account.AccountMutationResult
import app.stop1984.core.account.AccountRequest
import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.DeviceLinkStartRequest
import app.stop1984.core.account.DeviceLinkStartResult
import app.stop1984.core.account.DeviceSessionAccountApi
import app.stop1984.core.account.HttpAccountApi
import app.stop1984.core.account.JvmAccountHttpTransport
import app.stop1984.core.account.ManagedProfilesImporter
import app.stop1984.core.account.ProfilesSyncRequest
import app.stop1984.core.account.ProfilesSyncResult
import app.stop1984.core.device.DesktopDeviceSessionProvider
import app.stop1984.core.device.OwnerOnlyFileDeviceSessionProtector
import app.stop1984.core.pairing.PairingCoordinator
import app.stop1984.core.pairing.PairingFlowState
import app.stop1984.core.profile.ProfileCodec
import app.stop1984.core.profile.ProfileParseResult
import app.stop1984.core.profile.TunnelType
import javax.net.ssl.HttpsURLConnection
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import stubs.backend.BackendStandIn
import stubs.backend.Billing

// Runs the account, bootstrap and pairing jobs over real HTTPS against the backend stand-in.
class BackendStandInFlowTest {
    /**
     * One device identity is used for every call in a test, and the backend ties its state to it.
     */
    private val device = BootstrapDeviceRequest("dev-flow-1", "windows", "Test PC", "1.0.0")

    /**
     * The billing object decides on the backend side whether an account counts as paid; by default
     * it is a plain Billing.
     */
    private fun <T> withBackend(billing: Billing = Billing(), block: suspend (BackendStandIn, HttpBootstrapApi, DeviceSessionAccountApi) -> T) {
        val backend = BackendStandIn.start(billing = billing)
        // Sets the process-wide default socket factory for HttpsURLConnection to the backend's SSL
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.sslContext.socketFactory)
        // The session file lives in a new temporary directory and is protected with
        // OwnerOnlyFileDeviceSessionProtector.
        val sessions = DesktopDeviceSessionProvider(createTempDirectory("s84-flow").resolve("session.bin"), OwnerOnlyFileDeviceSessionProtector)
        val transport = JvmAccountHttpTransport()
        val bootstrap = HttpBootstrapApi(backend.baseUrl, transport, sessions) { BackendRoute.Direct }
        val account = DeviceSessionAccountApi(HttpAccountApi(backend.baseUrl, transport, { BackendRoute.Direct }, "bot"), sessions)
        // The backend is stopped in finally, so a failed assertion still shuts it down.
        try {
            runBlocking { block(backend, bootstrap, account) }
        } finally {
            backend.stop()
        }
    }

    /**
     * Pairing stays Pending until the backend approves its short code; the refresh after approval
     * must report Approved.
     */
    private suspend fun pairAndApprove(backend: BackendStandIn, bootstrap: HttpBootstrapApi) {
        bootstrap.register(device)
        val coordinator = PairingCoordinator(bootstrap)
        val pending = assertIs<PairingFlowState.Pending>(coordinator.start(device))
        // Before approval, a refresh returns a state equal to the first Pending one.
        assertEquals(pending, coordinator.refresh())
        assertTrue(backend.approve(pending.pairing.shortCode))
        assertIs<PairingFlowState.Approved>(coordinator.refresh())
    }

    @Test
    fun registerPairAndBindAccountWithoutSubscription() = withBackend { backend, bootstrap, account ->
        val request = AccountRequest(device.deviceId, null, null)
        // A fresh install asks before it registers, and goes on to temporary access when unbound.
        assertEquals(AccountFetchResult.Unbound, account.fetchAccount(request))
        // The first registration of this device returns Success(true).
        assertEquals(BootstrapRegisterResult.Success(true), bootstrap.register(device))
        pairAndApprove(backend, bootstrap)

        val summary = assertIs<AccountFetchResult.Success>(account.fetchAccount(request)).summary
        assertEquals("none", summary.subscription.status)
        // The legacy entitlement is stamped with the current time. The check then shows that the
        // backend's capability payload itself gives VERIFIED authority.
        val legacy = LegacyAccountEntitlement(summary.isAdmin, summary.subscription.status, summary.subscription.planCode,
            Clock.System.now(), null, summary.subscription.autoRenew)
        val effective = ClientCapabilityPolicy.evaluate(summary.clientCapabilities, legacy, Clock.System.now())
        assertEquals(CapabilityAuthority.VERIFIED, effective.authority)
        // Without a subscription the account is STANDARD and Room 101 stays closed.
        assertEquals(AccountRole.STANDARD, effective.role)
        assertEquals(false, effective.canOpenRoom101)

        val synced = ProfilesSyncRequest(device.deviceId, summary.telegramUserId, null)
        // An unpaid account syncs an empty profile list.
        assertEquals(emptyList(), assertIs<ProfilesSyncResult.Success>(account.syncProfiles(synced)).profiles)

        val temporary = assertIs<BootstrapTemporaryResult.Success>(bootstrap.exchangeTemporary(device))
        // The temporary profile parses as a TRUSTTUNNEL profile bound to this device.
        val profile = assertIs<ProfileParseResult.Success>(ProfileCodec.parseUri(temporary.profileUri)).profile
        assertEquals(TunnelType.TRUSTTUNNEL, profile.tunnelType)
        assertEquals(device.deviceId, profile.boundDeviceId)
        // A second temporary exchange for the same device hits the quota.
        assertEquals(BootstrapTemporaryResult.QuotaExceeded, bootstrap.exchangeTemporary(device))

        assertIs<DeviceLinkStartResult.Success>(account.startDeviceLink(DeviceLinkStartRequest(device.deviceId, "windows", "Test PC")))
        // After logout, the same request is Unbound again.
        assertEquals(AccountMutationResult.Success, account.logout(AccountDeviceRequest(device.deviceId, summary.telegramUserId, null)))
        assertEquals(AccountFetchResult.Unbound, account.fetchAccount(request))
    }

    @Test
    fun paidAccountGetsManagedProfiles() = withBackend(object : Billing() {
        // Marks every user as paid, so the subscription is active and managed profiles are
        // returned.
        override fun paid(telegramUserId: Long) = true
    }) { backend, bootstrap, account ->
        pairAndApprove(backend, bootstrap)
        val summary = assertIs<AccountFetchResult.Success>(account.fetchAccount(AccountRequest(device.deviceId, null, null))).summary
        assertEquals("active", summary.subscription.status)
        val synced = assertIs<ProfilesSyncResult.Success>(account.syncProfiles(ProfilesSyncRequest(device.deviceId, summary.telegramUserId, null)))
        val imported = ManagedProfilesImporter.import(synced.profiles).imported
        // Two TRUSTTUNNEL profiles come back, and both import.
        assertEquals(listOf(TunnelType.TRUSTTUNNEL, TunnelType.TRUSTTUNNEL), imported.map { it.profile.tunnelType })
    }
}
