/*
 * The daemon's Host callbacks (LinkerHost) and the boot broadcast (BootReceiver), each
 * from its own start, against the daemon stand-in and the device stand-in that runs the service.
 */
package dev.linker.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BootHostTest {
    /**
     * Blocks the test thread on the daemon's status call and returns only its running flag.
     */
    private fun running() = runBlocking { api().status().running }
    /**
     * Runs everything queued on the paused main looper, so work posted there before an assertion
     * has run when it checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Calls the receiver directly with a bare intent of the given action, with no system broadcast
     * involved.
     */
    private fun boot(action: String = Intent.ACTION_BOOT_COMPLETED) = BootReceiver().onReceive(app(), Intent(action))

    @Test
    fun bootReconnects() {
        // use closes the port when the block ends, whether it passes or throws.
        openPort().use { port ->
            runBlocking { api().importNodes(nodeLine("A", port.localPort)) }
            grantConsent()
            VpnState.setStartOnBoot(app(), true)
            VpnState.setWanted(app(), true)
            // All four boot conditions hold here: a node imported, consent, start on boot, and the
            // tunnel wanted.
            boot()
            idle()
            assertTrue(running())
            // The start from boot is expected to carry EXTRA_BACKGROUND as true.
            assertTrue(shadowOf(app()).nextStartedService.getBooleanExtra(LinkerVpnService.EXTRA_BACKGROUND, false))
        }
    }

    @Test
    fun bootConditions() {
        // nextStartedService removes the intent it returns, so each check sees only starts made
        // since the previous one.
        val started = { shadowOf(app()).nextStartedService != null }
        File(app().filesDir, "tunnel.json").writeText("{}")
        grantConsent()
        VpnState.setStartOnBoot(app(), true)
        VpnState.setWanted(app(), true)
        // With every condition met but another action, nothing may start.
        boot("android.intent.action.SCREEN_ON")
        assertFalse(started())
        // Each pair breaks one condition and then restores it, so each pass has exactly one unmet
        // condition.
        val unmet = listOf<Pair<() -> Unit, () -> Unit>>(
            { VpnState.setStartOnBoot(app(), false) } to { VpnState.setStartOnBoot(app(), true) },
            { VpnState.setWanted(app(), false) } to { VpnState.setWanted(app(), true) },
            { File(app().filesDir, "tunnel.json").delete(); Unit } to { File(app().filesDir, "tunnel.json").writeText("{}") },
            { ShadowVpnService.setPrepareResult(Intent()) } to { grantConsent() },
        )
        // Restoring after each pass keeps the cases apart; without set(), later passes would fail
        // on two conditions and not test their own.
        for ((unset, set) in unmet) {
            unset()
            boot()
            assertFalse(started())
            set()
        }
    }

    @Test
    fun hostStartsStopsAndReportsNetwork() {
        openPort().use { port ->
            runBlocking { api().importNodes(nodeLine("A", port.localPort)) }
            // Without consent the daemon's start fails with the app's words, and nothing starts.
            try {
                // Consent has not been granted yet, so startVPN must throw; fail() only runs if it
                // returns.
                LinkerHost(app()).startVPN()
                fail()
            } catch (e: IllegalStateException) {
                assertEquals(str(R.string.vpn_permission_denied), e.message)
            }
            assertNull(shadowOf(app()).nextStartedService)
            grantConsent()
            // Once consent is held, the start goes through the daemon's API rather than calling
            // LinkerHost directly.
            runBlocking { api().start() }
            idle()
            assertTrue(running())
            runBlocking { api().stop() }
            idle()
            assertFalse(running())
        }
        val cm = app().getSystemService(ConnectivityManager::class.java)
        // The manager, once made, watches the network for the daemon.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        // The active network's capabilities and link properties are replaced so networkJSON reads
        // known values.
        val net = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress("192.168.1.5/24"))
            addLinkAddress(LinkAddress("fe80::1/64"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddresses.parseNumericAddress("192.168.1.1"), "wlan0"))
        })
        // Only the IPv4 address is expected in addrs, with fe80::1/64 left out; the gateway comes
        // from the default route, and the slash appears as \/ because org.json escapes it.
        assertEquals(
            """{"interface":"wlan0","type":"wifi","addrs":["192.168.1.5\/24"],"gateway":"192.168.1.1"}""",
            LinkerHost(app()).networkJSON(),
        )
    }
}
