/*
 * Compose UI tests that render Freedom screens with fixed or mutable state and record what clicks
 * send back through the callbacks. Nodes are found by their visible Russian labels and content
 * descriptions, so changing those texts breaks these tests. Mutable Compose state is used where
 * the screen must recompose mid-test, as when capabilities are granted or the VPN status changes.
 */
package app.stop1984.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import app.stop1984.core.access.AccountRole
import app.stop1984.core.access.CapabilityAuthority
import app.stop1984.core.access.EffectiveClientCapabilities
import app.stop1984.core.access.ProfileCapabilities
import app.stop1984.core.access.capabilityMatrix
import app.stop1984.core.profile.TunnelType
import app.stop1984.core.vpn.VpnConnectionStatus
import app.stop1984.shared.logic.ManagedProfileRoutingSettings
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class FreedomScreensTest {
    /**
     * A loaded account whose only varying part is its capabilities; the other positional values
     * are fixed for these tests.
     */
    private fun account(capabilities: EffectiveClientCapabilities) = FreedomAccountState.Loaded(
        "Иван", "@ivan", "active", "Pro", false, true, 1, true, "", emptyList(), capabilities,
    )

    private fun freedomScreen(state: FreedomScreenState, actions: MutableList<FreedomAction>): @Composable () -> Unit = {
        Stop1984FreedomTheme {
            // Only the action callback records anything; the rest are no-ops or null.
            FreedomScreen(state, null, { actions += it }, {}, {}, {}, {}, {}, {}, {}, null)
        }
    }

    @Test
    fun toggleSendsPrimaryToggle() = runComposeUiTest {
        val actions = mutableListOf<FreedomAction>()
        setContent(freedomScreen(FreedomScreenState(), actions))
        onNodeWithText("Отключено").assertExists()
        onNodeWithText("Подключить").performClick()
        assertEquals(listOf<FreedomAction>(FreedomAction.PrimaryToggle), actions)
    }

    @Test
    fun cabinetOffersRoom101OnlyWhenCapabilitiesAllowIt() = runComposeUiTest {
        val actions = mutableListOf<FreedomAction>()
        val pro = EffectiveClientCapabilities(CapabilityAuthority.VERIFIED, AccountRole.PRO, capabilityMatrix(AccountRole.PRO), false)
        // Held in mutableStateOf so assigning a new state below recomposes the content already
        // set.
        var state by mutableStateOf(FreedomScreenState(account = account(EffectiveClientCapabilities.unknown())))
        setContent { Stop1984FreedomTheme { FreedomScreen(state, null, { actions += it }, {}, {}, {}, {}, {}, {}, {}, null) } }
        onNodeWithContentDescription("Кабинет").performClick()
        // With unknown capabilities the cabinet shows no Room 101 entry at all.
        onAllNodesWithText("Комната 101").assertCountEquals(0)
        // Verified PRO capabilities built from the PRO matrix make the entry appear on
        // recomposition.
        state = FreedomScreenState(account = account(pro))
        onNodeWithText("Комната 101").performClick()
        assertEquals(listOf<FreedomAction>(FreedomAction.OpenRoom101), actions)
    }

    @Test
    fun room101SelectsProfilesOnlyWhileIdle() = runComposeUiTest {
        val selected = mutableListOf<String>()
        var status by mutableStateOf(VpnConnectionStatus.CONNECTED)
        val profile = ManagedProfileRoutingSettings(
            "nl-1", "Нидерланды", TunnelType.VLESS, false, true, false, false, null, capabilities = ProfileCapabilities.FULL,
        )
        setContent {
            Stop1984FreedomTheme {
                Room101Screen(
                    FreedomScreenState(connectionStatus = status), listOf(profile), null, null, {},
                    { selected += it }, {}, {}, {}, false, false, {}, {},
                )
            }
        }
        onNodeWithText("Нидерланды").performClick()
        // While CONNECTED, a click on the profile selects nothing.
        assertEquals(emptyList(), selected)
        status = VpnConnectionStatus.IDLE
        onNodeWithText("Нидерланды").performClick()
        // Once IDLE, the click passes the profile's id, not its display name.
        assertEquals(listOf("nl-1"), selected)
    }

    @Test
    fun routingHomeReconnectsAndOpensAdvancedRouting() = runComposeUiTest {
        val calls = mutableListOf<String>()
        setContent {
            // Each callback records a tag; the tray callback is never clicked, so the expected
            // list has three entries.
            RoutingSettingsHomeScreen(false, true, false, { calls += "tray:$it" }, { calls += "reconnect" }, { calls += "advanced" }, { calls += "back" })
        }
        onNodeWithText("Переподключить сейчас").performClick()
        onNodeWithText("Split Tun и DNS").performClick()
        onNodeWithContentDescription("Назад").performClick()
        // The order shows each click reached its own callback once.
        assertEquals(listOf("reconnect", "advanced", "back"), calls)
    }
}
