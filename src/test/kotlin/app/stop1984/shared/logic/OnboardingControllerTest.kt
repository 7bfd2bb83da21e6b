package app.stop1984.shared.logic

import app.stop1984.core.account.BackendRoute
import app.stop1984.core.account.DeviceSessionAccountApi
import app.stop1984.core.account.HttpAccountApi
import app.stop1984.core.account.JvmAccountHttpTransport
import app.stop1984.core.bootstrap.HttpBootstrapApi
import app.stop1984.core.bootstrap.PairingStatusResult
import app.stop1984.core.device.DesktopDeviceSessionProvider
import app.stop1984.core.device.OwnerOnlyFileDeviceSessionProtector
import app.stop1984.core.access.ProfileOrigin
import app.stop1984.shared.ui.FreedomAccountState
import javax.net.ssl.HttpsURLConnection
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import stubs.backend.BackendStandIn
import stubs.backend.Billing
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OnboardingControllerTest {
    /**
     * Wires onboarding to the rig's Freedom controller: it reads the current screen state and,
     * through the callbacks, refreshes the account, connects temporary access after a refresh, or
     * retries the managed handover.
     */
    private fun onboarding(rig: Rig) = OnboardingController(
        rig.bootstrapApi,
        rig.repository,
        rig.controller.deviceId,
        rig.metadata,
        { rig.controller.state },
        { rig.controller.refreshAccount(); rig.controller.connectTemporaryAccess() },
        { rig.controller.refreshAccount() },
        { rig.controller.retryManagedHandover() },
    )

    @Test
    fun `pairing with the backend stand-in goes from pending to a bound account`() {
        // Paid billing is set here, in the test only.
        val backend = BackendStandIn.start(billing = object : Billing() {
            // Every Telegram user counts as paid, so an approved pairing yields a loaded account
            // with a managed profile.
            override fun paid(telegramUserId: Long) = true
        })
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(backend.sslContext.socketFactory)
            // A fresh temporary session file keeps device sessions from other runs out of this
            // test.
            val sessions = DesktopDeviceSessionProvider(createTempDirectory("s84-onboarding").resolve("session.bin"), OwnerOnlyFileDeviceSessionProtector)
            val transport = JvmAccountHttpTransport()
            val rig = Rig(
                accountApi = DeviceSessionAccountApi(HttpAccountApi(backend.baseUrl, transport, { BackendRoute.Direct }, "bot"), sessions),
                bootstrapApi = HttpBootstrapApi(backend.baseUrl, transport, sessions) { BackendRoute.Direct },
            )
            val onboarding = onboarding(rig)
            runBlocking {
                onboarding.startPairingDirect(showQrInitially = true)
                assertEquals(OnboardingStage.PAIRING_PENDING, onboarding.state.stage)
                val code = onboarding.state.pairing!!.shortCode
                assertEquals(code, rig.repository.snapshot.onboarding.pairing?.shortCode)

                assertTrue(backend.approve(code))
                // One poll after approval finishes pairing; the checks below make no further
                // calls.
                onboarding.refreshPairing()
            }
            assertIs<FreedomAccountState.Loaded>(rig.controller.state.account)
            assertEquals(ProfileOrigin.STOP1984_MANAGED, rig.controller.selectedProfileOrigin)
            assertEquals(OnboardingStage.READY, onboarding.state.stage)
            assertNull(rig.repository.snapshot.onboarding.pairing)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun `an expired pairing is dropped from state and storage`() = runBlocking {
        val rig = Rig()
        val onboarding = onboarding(rig)
        onboarding.startPairingDirect(showQrInitially = false)
        // The fake bootstrap API reports the pairing as expired on the next status check.
        rig.bootstrap.status = PairingStatusResult.Expired
        // A focus reconcile polls the pairing status, and expiry removes the pairing from memory
        // and storage.
        onboarding.reconcileOnFocus()
        assertEquals(OnboardingStage.PAIRING_EXPIRED, onboarding.state.stage)
        assertNull(onboarding.state.pairing)
        assertNull(rig.repository.snapshot.onboarding.pairing)
    }
}
