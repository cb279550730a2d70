/*
 * Drives MainActivity through the Home tab, the first-run guide and the ways of adding lines,
 * checking both the screen and the daemon's API. The rule runs effects on Dispatchers.Main, so
 * each wait in until advances the main looper's clock while it polls a condition. VPN consent is
 * simulated: the app's started-for-result intents are read back from the Robolectric activity,
 * consent is granted, and the result is delivered. One test serves a subscription from a local
 * HttpServer so that adding a link fetches real lines. Most tests skip the guide first so Home is
 * showing.
 */
package dev.linker.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Home tab, the first run and adding lines through MainActivity and the daemon stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    // Effects resume on the main thread, as under AndroidUiDispatcher (a toast needs a looper), so
    // waits let the main looper run, its clock moving on for the app's one-second poll.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * Each poll moves the looper's clock 100 ms, so ten polls pass one second of app time;
     * waitUntil still gives up after ten seconds.
     */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }
    /**
     * Substring matching lets formatted text count when it sits inside a longer label.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun seen(id: Int, vararg a: Any) = until { shows(str(id, *a)) }

    /** Waits for the exact text, then clicks it; [scroll] brings it into view first. */
    private fun tap(id: Int, vararg a: Any, scroll: Boolean = true) {
        // Waits for an exact match, because onNodeWithText in the next line matches exactly and
        // would fail on a node not yet shown.
        until { rule.onAllNodesWithText(str(id, *a)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(str(id, *a)).apply { if (scroll) performScrollTo() }.performClick()
    }
    /** The first run's guide is skipped, and Home shows. */
    private fun skipSetup() = tap(R.string.onb_skip)
    private fun status() = runBlocking { api().status() }
    private fun import(vararg lines: String) = runBlocking { api().importNodes(lines.joinToString("\n")) }
    /**
     * Puts plain text with an empty label on the clipboard, as a user's copy would.
     */
    private fun clip(text: String) =
        (app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))
    /**
     * Compares the latest toast's text exactly, so an older toast with other text keeps the wait
     * going.
     */
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }
    /** The tab, or the mode row, named [id] is the selected one. */
    private fun onTab(id: Int) = until { rule.onAllNodes(hasText(str(id)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }

    /** The VPN consent screens launched so far (the notification permission request left aside). */
    private fun consentAsks() = generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }
        .filter { it.intent.action?.endsWith("REQUEST_PERMISSIONS") != true }.toList()

    /** Answers the one VPN consent screen the app launched; accepting grants it, as the system does. */
    private fun consent(ok: Boolean) {
        // Waiting for idle first lets the connect click finish launching its consent screen before
        // the queue is drained.
        rule.waitForIdle()
        // single() fails if the app launched no consent screen or more than one.
        val asked = consentAsks().single()
        // Consent is granted before the result arrives, so an app that checks again on RESULT_OK
        // finds it held.
        if (ok) grantConsent()
        shadowOf(rule.activity).receiveResult(asked.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    @Test
    fun startShowsTabsAndMirrorsStatusToWidget() {
        listOf(R.string.nav_home, R.string.nav_lines, R.string.nav_requests, R.string.nav_settings)
            .forEach { rule.onNodeWithText(str(it)).assertExists() }
        seen(R.string.onb_step1)
        // The mode is changed through the API rather than the UI, so only the app's own polling
        // can carry it to the widget state.
        runBlocking { api().setMode("global") }
        until { WidgetState.read(app()).mode == "global" }
    }

    @Test
    fun powerTurnsTunnelOnAndOff() {
        skipSetup()
        import(nodeLine("Tokyo 1", openPort().localPort))
        tap(R.string.connect)
        // Refusing consent must show the denied message and leave the next connect asking again.
        consent(false)
        seen(R.string.vpn_permission_denied)
        tap(R.string.connect)
        consent(true)
        seen(R.string.connected)
        assert(status().running)
        tap(R.string.disconnect)
        seen(R.string.not_connected)
        assertFalse(status().running)
        // Consent is held now: connecting again asks nothing.
        tap(R.string.connect)
        seen(R.string.disconnect)
        assertEquals(0, consentAsks().size)
    }

    @Test
    fun lineInUseShowsDelayTrafficAndChange() {
        skipSetup()
        // No lines yet: no line in use, and the Lines tab points to the guided setup.
        seen(R.string.home_no_line)
        tap(R.string.home_change)
        seen(R.string.lines_guided)
        tap(R.string.nav_home, scroll = false)
        import(nodeLine("Tokyo 1", openPort().localPort), nodeLine("Osaka 2", closedPort()))
        // Testing both lines before connecting is expected to let Auto place Tokyo 1 with a Great
        // quality and a delay.
        runBlocking { api().test(listOf("Tokyo 1", "Osaka 2")) }
        seen(R.string.home_auto_place, "Tokyo 1")
        seen(R.string.quality_great)
        until { shows(" ms") }
        grantConsent()
        tap(R.string.connect)
        seen(R.string.home_using, "Tokyo 1")
        seen(R.string.upload)
        seen(R.string.download)
        // A direct pick in Proxy overrides Auto: Home follows it to Osaka 2, shows it down and
        // drops the Auto label.
        runBlocking { api().select("Proxy", "Osaka 2") }
        seen(R.string.home_using, "Osaka 2")
        seen(R.string.quality_down)
        rule.onNodeWithText(str(R.string.home_auto)).assertDoesNotExist()
        tap(R.string.home_change)
        // The change action switches to the Lines tab.
        onTab(R.string.nav_lines)
    }

    @Test
    fun modeChoiceReachesTheDaemon() {
        skipSetup()
        import(nodeLine("Tokyo 1", openPort().localPort))
        seen(R.string.mode_rule_body)
        tap(R.string.mode_global)
        until { status().mode == "global" }
        onTab(R.string.mode_global)
    }

    @Test
    fun guidedSetupAddsPicksTurnsOnAndFinishes() {
        val port = openPort().localPort
        seen(R.string.onb_step1)
        // Two lines go on the clipboard; the import toast uses the plural for two.
        clip(nodeLine("Tokyo 1", port) + "\n" + nodeLine("Osaka 2", port))
        tap(R.string.onb_clip_title)
        toast(app().resources.getQuantityString(R.plurals.imp_done, 2, 2))
        seen(R.string.onb_step2)
        // Another pick shows as chosen; the recommended Auto entry selects Auto again.
        runBlocking { api().select("Proxy", "Osaka 2") }
        until { shows("Osaka 2") }
        tap(R.string.home_auto)
        // Tapping the recommended entry is expected to set the main group's selected member back
        // to Auto.
        until { status().mainGroup?.selected == "Auto" }
        tap(R.string.onb_pick_other)
        onTab(R.string.nav_lines)
        tap(R.string.nav_home, scroll = false)
        tap(R.string.connect)
        consent(true)
        seen(R.string.onb_turned_on)
        tap(R.string.onb_finish)
        seen(R.string.mode_rule_body)
        // After finishing, the saved state keeps onboarding hidden even with zero nodes.
        assertFalse(Onboarding.shows(Onboarding(app()).state, 0))
    }

    @Test
    fun addLinesFromClipboardAndPasteBox() {
        val port = openPort().localPort
        // Binds to loopback on port 0 so the system picks a free port; /s answers with two lines.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/s") { ex ->
            val b = (nodeLine("Sub A", port) + "\n" + nodeLine("Sub B", port)).toByteArray()
            // The content length is the exact byte count of the body.
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        seen(R.string.onb_step1)
        tap(R.string.onb_clip_title)
        // The clipboard is still empty here, so the clipboard import only shows the empty toast.
        toast(str(R.string.onb_clip_empty))
        tap(R.string.onb_paste)
        // The text field inside the dialog is picked, not any other editable field on screen.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            .performTextInput("http://127.0.0.1:${server.address.port}/s")
        tap(R.string.imp_add_as_sub, scroll = false)
        // Adding stays disabled until the subscription has a name.
        rule.onNodeWithText(str(R.string.sub_add)).assertIsNotEnabled()
        rule.onNodeWithText(str(R.string.sub_name)).performTextInput("Work")
        rule.onNodeWithText(str(R.string.sub_add)).assertIsEnabled().performClick()
        toast(str(R.string.sub_added, "Work"))
        seen(R.string.onb_step2)
        // The subscription named Work must hold both lines fetched from the server.
        assertEquals(2, runBlocking { api().subscriptions() }.single { it.name == "Work" }.nodes)
        server.stop(0)
    }
}
