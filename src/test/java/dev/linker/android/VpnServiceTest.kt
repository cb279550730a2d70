/*
 * LinkerVpnService run by its intents, as the system runs it (the device stand-in in stubs/
 * hands each started intent to one service instance), against the daemon stand-in; then the rules
 * that turn the core's TUN options into the VpnService.Builder's settings.
 */
package dev.linker.android

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import dev.linker.stubs.device.ShadowDeviceVpnService
import dev.linker.stubs.device.ShadowServiceStarter
import dev.linker.stubs.device.ShadowVpnServiceBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private fun send(action: String, background: Boolean = false) {
        app().startForegroundService(
            Intent(app(), LinkerVpnService::class.java).setAction(action)
                .putExtra(LinkerVpnService.EXTRA_BACKGROUND, background),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun service() = ShadowServiceStarter.service(LinkerVpnService::class.java)
    private fun running() = runBlocking { api().status().running }
    private fun notices() = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun startReloadStateStop() {
        openPort().use { port ->
            runBlocking { api().importNodes(nodeLine("Tokyo 1", port.localPort)) }
            grantConsent()
            send(LinkerVpnService.ACTION_START)
            assertTrue(running())
            assertTrue(VpnState.wanted(app()) && WidgetState.read(app()).running)
            val tun = ShadowVpnServiceBuilder.last()!!
            val ongoing = shadowOf(service()).lastForegroundNotification
            assertEquals(str(R.string.disconnect), ongoing.actions.single().title)
            // A background START only refreshes; a foreground one reloads (a new TUN).
            send(LinkerVpnService.ACTION_START, background = true)
            assertSame(tun, ShadowVpnServiceBuilder.last())
            send(LinkerVpnService.ACTION_START)
            assertNotSame(tun, ShadowVpnServiceBuilder.last())
            ShadowDeviceVpnService.setAlwaysOn(true)
            ShadowDeviceVpnService.setLockdownEnabled(true)
            send(LinkerVpnService.ACTION_STATE)
            assertEquals(VpnState.System(alwaysOn = true, lockdown = true), VpnState.system(app()))
            // The notification's Disconnect sends STOP.
            ongoing.actions.single().actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(running())
            assertNull(service())
            assertFalse(VpnState.wanted(app()) || WidgetState.read(app()).running)
            assertNull(VpnState.system(app()))
            assertEquals(str(R.string.vpn_notice_lockdown), notices().single().extras.getString("android.text"))
        }
    }

    @Test
    fun noConfigFailedStartRevokeAndIdleState() {
        grantConsent()
        send(LinkerVpnService.ACTION_START)
        val setup = notices().single()
        assertEquals(str(R.string.vpn_notice_setup), setup.extras.getString("android.text"))
        assertNull(setup.actions)
        assertNull(service())
        // A config the core can't start from: only a background start tells the user, with Connect.
        File(app().filesDir, "tunnel.json").writeText("{}")
        send(LinkerVpnService.ACTION_START)
        assertTrue(notices().isEmpty())
        send(LinkerVpnService.ACTION_START, background = true)
        val failed = notices().single()
        assertEquals(str(R.string.vpn_notice_failed), failed.extras.getString("android.text"))
        assertEquals(str(R.string.connect), failed.actions.single().title)
        // STATE on an idle service stops it.
        send(LinkerVpnService.ACTION_STATE)
        assertNull(service())
        // Revoked while running: stopped and no longer wanted.
        openPort().use { port ->
            runBlocking { api().importNodes(nodeLine("A", port.localPort)) }
            send(LinkerVpnService.ACTION_START)
            assertTrue(running())
            service()!!.onRevoke()
            assertFalse(running() || VpnState.wanted(app()))
        }
    }

    @Test
    fun tunOptionsToBuilder() {
        shadowOf(app().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.maps"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.maps" }
        })
        val platform = org.robolectric.Robolectric.buildService(LinkerVpnService::class.java).create().get().CorePlatform()
        // Without VPN consent establish() gives no TUN, which the core hears as the consent error.
        assertEquals(str(R.string.vpn_permission_denied), assertThrows(IllegalStateException::class.java) { platform.openTun("{}") }.message)
        grantConsent()
        fun tun(options: String): ShadowVpnServiceBuilder {
            platform.openTun(options)
            return ShadowVpnServiceBuilder.last()!!
        }
        val me = app().packageName
        tun("""{"mtu":1400,"inet4_address":["10.0.0.2/30"],"inet6_address":["fd00::2/126"],"auto_route":true,"dns_servers":["1.1.1.1"]}""").run {
            assertEquals(listOf("fd00::2/126", "10.0.0.2/30"), addresses)
            assertEquals(listOf("0.0.0.0/0", "::/0"), routes)
            assertEquals(listOf("1.1.1.1"), dnsServers)
            assertEquals(1400, mtu)
            assertEquals(false, blocking)
        }
        // Explicit routes replace the default one; IPv6 routes need an IPv6 address.
        assertEquals(listOf("10.1.0.0/16"), tun("""{"auto_route":true,"inet4_routes":["10.1.0.0/16"],"inet6_routes":["2000::/3"]}""").routes)
        assertTrue(tun("""{"inet4_address":["10.0.0.2/30"],"inet4_routes":["10.1.0.0/16"]}""").routes.isEmpty())
        // Include: the listed apps that exist, plus this app; exclude: never this app; include wins over exclude.
        assertEquals(listOf("com.example.maps", me), tun("""{"include_packages":["com.example.maps","no.such.app"]}""").allowed)
        assertEquals(listOf("com.example.maps"), tun("""{"exclude_packages":["com.example.maps","$me"]}""").disallowed)
        tun("""{"include_packages":["com.example.maps"],"exclude_packages":["com.example.maps"]}""").run {
            assertEquals(listOf("com.example.maps", me), allowed)
            assertTrue(disallowed.isEmpty())
        }
    }
}
