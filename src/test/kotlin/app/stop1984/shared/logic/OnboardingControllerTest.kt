package app.stop1984.shared.logic

import app.stop1984.core.bootstrap.PairingStatusResult
import app.stop1984.core.pairing.PairingSnapshot
import app.stop1984.core.pairing.PairingStatus
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OnboardingControllerTest {
    private fun onboarding(rig: Rig) = OnboardingController(
        rig.bootstrap,
        rig.repository,
        rig.controller.deviceId,
        rig.metadata,
        { rig.controller.state },
        { rig.controller.refreshAccount(); rig.controller.connectTemporaryAccess() },
        { rig.controller.refreshAccount() },
        { rig.controller.retryManagedHandover() },
    )

    @Test
    fun `pairing goes from pending to a bound and ready account`() = runBlocking {
        val rig = Rig()
        val onboarding = onboarding(rig)
        onboarding.startPairingDirect(showQrInitially = true)
        assertEquals(OnboardingStage.PAIRING_PENDING, onboarding.state.stage)
        assertEquals("ABC123", onboarding.state.pairing?.shortCode)
        assertEquals("p1", rig.repository.snapshot.onboarding.pairing?.pairingId)

        rig.account.bindPaid()
        rig.bootstrap.status = PairingStatusResult.Success(PairingSnapshot("p1", PairingStatus.Approved, "", 3))
        onboarding.refreshPairing()
        assertEquals(OnboardingStage.READY, onboarding.state.stage)
        assertNull(rig.repository.snapshot.onboarding.pairing)
    }

    @Test
    fun `an expired pairing is dropped from state and storage`() = runBlocking {
        val rig = Rig()
        val onboarding = onboarding(rig)
        onboarding.startPairingDirect(showQrInitially = false)
        rig.bootstrap.status = PairingStatusResult.Expired
        onboarding.reconcileOnFocus()
        assertEquals(OnboardingStage.PAIRING_EXPIRED, onboarding.state.stage)
        assertNull(onboarding.state.pairing)
        assertNull(rig.repository.snapshot.onboarding.pairing)
    }
}
