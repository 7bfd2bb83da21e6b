/*
 * Checks that the desktop exit helper keeps polling the VPN state until it reads IDLE, and that a
 * service which never leaves ERROR makes it return false.
 */
package app.stop1984.desktop

import app.stop1984.core.vpn.VpnConnectionStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopSafeDisconnectTest {
    @Test
    fun `exit waits for idle and reports a disconnect that never settles`() = runBlocking {
        var status = VpnConnectionStatus.CONNECTED
        var requests = 0
        var refreshes = 0
        // The fake turns IDLE only on the fourth refresh after a request, so success needs
        // repeated polling; pause does nothing, so no real waiting happens.
        val settled = disconnectVpnToIdle(
            status = { status },
            refresh = { refreshes++; if (requests > 0 && refreshes > 3) status = VpnConnectionStatus.IDLE },
            requestDisconnect = { requests++; status = VpnConnectionStatus.DISCONNECTING },
            pause = {},
            attempts = 5,
        )
        assertTrue(settled)
        assertEquals(1, requests)
        // A service stuck in ERROR is asked to stop on every pass and the exit stays blocked.
        status = VpnConnectionStatus.ERROR
        assertFalse(disconnectVpnToIdle({ status }, {}, { requests++ }, {}, 2))
        assertEquals(4, requests)
    }
}
