/*
 * Drives MainActivity's Settings tab under Robolectric and checks each choice against what the
 * app's API then reports. The rules test afterwards checks the parsing directly. The Compose rule
 * runs on a StandardTestDispatcher, so click sends the semantics click action rather than relying
 * on a scroll. Each step that changes a setting is followed by waitUntil, which polls
 * api().perApp() until the saved value matches. install registers packages before the tab opens,
 * so the picker can list them. PerAppRulesTest reads PerApp from settings JSON and VpnState from a
 * file holding only an unclosed brace.
 */
package dev.linker.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import dev.linker.stubs.device.ShadowDeviceVpnService
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Per-app VPN, auto-connect and replaying setup through MainActivity's Settings tab, then the rules they rest on. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PerAppAutoConnectTest {
    // Coroutines resume on the main thread, as under AndroidUiDispatcher.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    // Scrolling waits on the test dispatcher, so a control below the fold has its click action run.
    private fun click(id: Int) = rule.onNodeWithText(str(id)).performSemanticsAction(SemanticsActions.OnClick)
    private fun settings() = rule.onNodeWithText(str(R.string.nav_settings)).performClick()
    /**
     * Blocks the test thread on the API call. It is used inside waitUntil, so it is polled until
     * the saved choice lands or ten seconds pass.
     */
    private fun perApp() = runBlocking { api().perApp() }

    /** An installed app with a launcher activity. */
    private fun install(pkg: String, label: String) {
        // Adds the package to Robolectric's shadow package manager. The label goes in
        // nonLocalizedLabel, so it loads without a resource lookup.
        val pm = shadowOf(app().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        // The MAIN/LAUNCHER filter makes the activity resolve as a launcher entry, which is what
        // puts the app on the picker's starting list.
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun perAppChoice() {
        install("com.example.maps", "Maps")
        install("com.example.notes", "Notes")
        settings()
        click(R.string.per_app_exclude)
        // Choosing exclude with nothing picked saves mode exclude with an empty list.
        rule.waitUntil(10_000) { perApp() == PerApp("exclude", emptyList()) }
        click(R.string.per_app_include)
        // Nothing chosen yet: the picker opens on the launchable apps.
        rule.waitForText("Notes")
        // Typing "map" filters the picker: Notes drops out while Maps stays tappable.
        rule.onNode(hasSetTextAction()).performTextInput("map")
        rule.onNodeWithText("Notes").assertDoesNotExist()
        rule.onNodeWithText("Maps").performClick()
        rule.onNodeWithText(str(R.string.save)).performClick()
        // Save writes include with just the picked package. The summary then uses the quantity
        // string for one app.
        rule.waitUntil(10_000) { perApp() == PerApp("include", listOf("com.example.maps")) }
        rule.waitForText(app().resources.getQuantityString(R.plurals.per_app_choose, 1, 1))
        // Switching back to exclude keeps the picked list, so the same package is now excluded.
        click(R.string.per_app_exclude)
        rule.waitUntil(10_000) { perApp() == PerApp("exclude", listOf("com.example.maps")) }
        click(R.string.per_app_all)
        // Only the mode is asserted here; the list kept after choosing all is not checked.
        rule.waitUntil(10_000) { perApp().mode == "off" }
    }

    @Test
    fun autoConnect() {
        settings()
        click(R.string.auto_start)
        // The stored flag reads true right after the click, before any recreate.
        assertTrue(VpnState.startOnBoot(app()))
        // After recreating the activity the switch is still on, so its state comes from storage
        // and not from the old activity.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(str(R.string.auto_start)).assertIsOn()
        // While the tunnel runs, the device's always-on state shows.
        ShadowDeviceVpnService.setAlwaysOn(true)
        grantConsent()
        // The imported line points at a closed port; the tunnel is started anyway and only the
        // always-on text is checked.
        runBlocking { api().importNodes(nodeLine("A", closedPort())); api().start() }
        rule.waitForText(str(R.string.always_on_on))
        click(R.string.open_vpn_settings)
        // The button fires an intent that Robolectric records as the next started activity instead
        // of opening system settings.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app()).nextStartedActivity.action)
    }

    @Test
    fun replaySetup() {
        // Replaying setup from Settings is tried only once a line exists and the home screen shows
        // its text.
        runBlocking { api().importNodes(nodeLine("A", closedPort())) }
        rule.waitForText(str(R.string.home_line))
        settings()
        click(R.string.onb_reopen_button)
        rule.waitForText(str(R.string.onb_title))
    }
}

/** The rules per-app VPN and auto-connect rest on. */
@RunWith(RobolectricTestRunner::class)
class PerAppRulesTest {
    @Test
    fun perAppAndVpnState() {
        // An object with no android section parses to PerApp.Off.
        assertEquals(PerApp.Off, PerApp.fromSettings(JSONObject()))
        // An empty per_app string reads as off, yet the apps list is kept.
        assertEquals(PerApp("off", listOf("a")), PerApp.fromSettings(JSONObject("""{"android":{"per_app":"","apps":["a"]}}""")))
        // A missing apps array gives an empty list.
        assertEquals(PerApp("exclude", emptyList()), PerApp.fromSettings(JSONObject("""{"android":{"per_app":"exclude"}}""")))
        // Unparsable JSON in vpn-system.json makes VpnState.system return null instead of
        // throwing.
        File(app().filesDir, "vpn-system.json").writeText("{")
        assertNull(VpnState.system(app()))
    }
}
