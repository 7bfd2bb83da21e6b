/*
 * Drives the Freedom controller through a rig whose fake VPN logs start and stop calls, can fail
 * starts and reports received bytes, whose fake account can be bound to a paid user or made to
 * reject the session, and whose month can be changed. Each test checks both the published state
 * and the repository snapshot the controller persisted. Temporary access is set up by a refresh
 * that finds no bound account, and a later refresh after binding hands it over to the managed
 * profile.
 */
package app.stop1984.shared.logic

import app.stop1984.core.access.ProfileOrigin
import app.stop1984.core.account.AccountFetchResult
import app.stop1984.core.profile.Profile
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.shared.ui.FreedomAccountState
import app.stop1984.shared.ui.FreedomAction
import app.stop1984.shared.ui.FreedomManagedHandoverStatus
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FreedomControllerTest {
    /**
     * Monthly temporary-access quota: 300 × 1024 × 1024 = 314,572,800 bytes.
     */
    private val quota = 300L * 1024 * 1024

    @Test
    fun `primary toggle connects and disconnects through the VPN controller`() = runBlocking {
        // A profile built by hand, not synced from an account, so the controller reports it with
        // USER_LOCAL origin.
        val rig = Rig(Profile(tunnelType = TunnelType.NAIVE, name = "Manual"))
        rig.controller.handle(FreedomAction.PrimaryToggle)
        assertEquals(VpnConnectionStatus.CONNECTED, rig.controller.state.connectionStatus)
        assertEquals(ProfileOrigin.USER_LOCAL, rig.controller.selectedProfileOrigin)
        rig.controller.handle(FreedomAction.PrimaryToggle)
        assertEquals(VpnConnectionStatus.IDLE, rig.controller.state.connectionStatus)
        // One start then one stop show that both toggles went through the VPN, not only the state.
        assertEquals(listOf("start", "stop"), rig.vpn.calls)
    }

    @Test
    fun `refresh account loads a paid account and selects its synced managed profile`() = runBlocking {
        val rig = Rig()
        // Binds the fake account to a paid user; the user id 7 and the single synced Naive profile
        // checked below come from this binding.
        rig.account.bindPaid()
        rig.controller.refreshAccount()
        val state = rig.controller.state
        assertIs<FreedomAccountState.Loaded>(state.account)
        assertEquals(1, state.importedProfilesCount)
        assertEquals("Naive", state.activeProfileLabel)
        assertEquals(ProfileOrigin.STOP1984_MANAGED, rig.controller.selectedProfileOrigin)
        assertEquals("naive-1", rig.controller.selectedProfileLabel)
        // The selection is persisted as the URI of the only managed profile in the snapshot.
        assertEquals(rig.repository.snapshot.managedProfiles.single().uri, rig.repository.snapshot.selectedProfileUri)
        assertEquals(7L, rig.repository.snapshot.session.userId)
        assertTrue(rig.vpn.calls.isEmpty(), "a bound account is not auto-connected")

        // A rejected device session asks for recovery instead of showing the account.
        rig.account.account = AccountFetchResult.InvalidSession
        rig.controller.refreshAccount()
        assertTrue(rig.controller.state.deviceSessionRecoveryRequired)
    }

    @Test
    fun `a silent refresh keeps the loaded account on screen`() = runBlocking {
        val rig = Rig()
        rig.account.bindPaid()
        rig.controller.refreshAccount()
        val published = mutableListOf<FreedomAccountState>()
        // Collects the account part of every state published from here on, so only the two
        // refreshes below are seen.
        rig.controller.onStateChanged = { published += it.account }
        rig.controller.refreshAccount(updateLoading = false)
        // With updateLoading = false the refresh still publishes, but never through Loading, so
        // the loaded account stays visible.
        assertTrue(published.isNotEmpty() && FreedomAccountState.Loading !in published)
        rig.controller.refreshAccount()
        assertTrue(FreedomAccountState.Loading in published)
    }

    @Test
    fun `temporary access auto-connects an unbound device and stops at the monthly quota`() = runBlocking {
        val rig = Rig()
        // With no account bound, the refresh yields Unbound and the controller selects and starts
        // temporary access by itself.
        rig.controller.refreshAccount()
        assertEquals(FreedomAccountState.Unbound, rig.controller.state.account)
        assertEquals(ProfileOrigin.TEMPORARY, rig.controller.selectedProfileOrigin)
        assertEquals(VpnConnectionStatus.CONNECTED, rig.controller.state.connectionStatus)
        assertEquals(quota, rig.controller.selectedTrafficLimitBytes)

        rig.vpn.rxBytes = quota - 1
        rig.controller.refreshVpn()
        assertEquals(VpnConnectionStatus.CONNECTED, rig.controller.state.connectionStatus)
        // The remaining limit is quota minus used: 314,572,800 − 314,572,799 = 1 byte, and the
        // used count is stored in the snapshot.
        assertEquals(1L, rig.controller.selectedTrafficLimitBytes)
        assertEquals(quota - 1, rig.repository.snapshot.temporaryAccess?.trafficUsedBytes)

        rig.vpn.rxBytes = quota
        rig.controller.refreshVpn()
        // Reaching the quota exactly stops the VPN and sets the Russian limit-exhausted error
        // text.
        assertEquals(VpnConnectionStatus.IDLE, rig.controller.state.connectionStatus)
        assertEquals("Лимит временного доступа исчерпан", rig.controller.state.lastError)

        // The quota holds for the rest of the month: the toggle does not start the VPN.
        rig.controller.primaryToggle()
        assertEquals(listOf("start", "stop"), rig.vpn.calls)

        // A new month starts the count from zero.
        rig.month = "2026-02"
        // This refresh after the month change is what resets the stored usage to 0 before the
        // toggle checks the quota.
        rig.controller.refreshVpn()
        rig.controller.primaryToggle()
        assertEquals(VpnConnectionStatus.CONNECTED, rig.controller.state.connectionStatus)
        assertEquals(0L, rig.repository.snapshot.temporaryAccess?.trafficUsedBytes)
    }

    @Test
    fun `binding an account hands temporary access over to the managed profile`() = runBlocking {
        val rig = Rig()
        rig.controller.refreshAccount()
        rig.account.bindPaid()
        // This second refresh sees the bound account and hands over: the calls are the temporary
        // start, its stop and the managed start.
        rig.controller.refreshAccount()
        assertEquals(ProfileOrigin.STOP1984_MANAGED, rig.controller.selectedProfileOrigin)
        assertEquals(VpnConnectionStatus.CONNECTED, rig.controller.state.connectionStatus)
        assertEquals(FreedomManagedHandoverStatus.NONE, rig.controller.state.managedHandoverStatus)
        assertEquals(listOf("start", "stop", "start"), rig.vpn.calls)
        // A finished handover clears temporary access and the handover record, and marks
        // onboarding completed.
        assertNull(rig.repository.snapshot.temporaryAccess)
        assertNull(rig.repository.snapshot.managedHandover)
        assertTrue(rig.repository.snapshot.onboarding.completed)
    }

    @Test
    fun `a managed profile that fails to start rolls back to temporary access`() = runBlocking {
        val rig = Rig()
        rig.controller.refreshAccount()
        rig.account.bindPaid()
        // Only the next VPN start fails, which is the managed profile's first start during
        // handover.
        rig.vpn.failStarts = 1
        rig.controller.refreshAccount()
        assertEquals(ProfileOrigin.TEMPORARY, rig.controller.selectedProfileOrigin)
        assertEquals(VpnConnectionStatus.CONNECTED, rig.controller.state.connectionStatus)
        assertEquals(FreedomManagedHandoverStatus.FAILED, rig.controller.state.managedHandoverStatus)
        assertEquals(ManagedHandoverStage.FAILED, rig.repository.snapshot.managedHandover?.stage)

        // An explicit retry switches over once the managed profile starts.
        rig.controller.retryManagedHandover()
        assertEquals(ProfileOrigin.STOP1984_MANAGED, rig.controller.selectedProfileOrigin)
        // A successful retry also clears the stored handover record.
        assertNull(rig.repository.snapshot.managedHandover)
    }
}
