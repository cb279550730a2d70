/*
 * Launcher shortcuts (ShortcutActivity with the intents of xml/shortcuts and of the
 * dynamic toggle shortcut) and the home-screen widget (LinkerWidget as its session renders it,
 * ToggleAction), then the WidgetState rules they rest on.
 */
// LinkerWidget.provideGlance hands its content to Glance's session through an internal
// ContentReceiver; the test stands in for that session and renders with GlanceRemoteViews.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(ExperimentalGlanceRemoteViewsApi::class)

package dev.linker.android

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.ContentReceiver
import androidx.glance.appwidget.ExperimentalGlanceRemoteViewsApi
import androidx.glance.appwidget.GlanceRemoteViews
import dev.linker.android.widget.LinkerWidget
import dev.linker.android.widget.LinkerWidgetReceiver
import dev.linker.android.widget.ToggleAction
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/**
 * Shortcut tests build ShortcutActivity directly and idle the main looper until it finishes.
 * Widget tests render the widget into off-screen views and read their text.
 */
@RunWith(RobolectricTestRunner::class)
class ShortcutWidgetTest {
    /**
     * Blocks on the API status and returns its running flag.
     */
    private fun running() = runBlocking { api().status().running }

    /**
     * Each pass idles the main looper so posted work runs, then sleeps 10 ms. It fails with "timed
     * out" after ten seconds.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Opens ShortcutActivity as the launcher does and waits until it finishes. */
    private fun launch(intent: Intent): ShortcutActivity =
        Robolectric.buildActivity(ShortcutActivity::class.java, intent).create().get().also { until { it.isFinishing } }

    /** The intent of static shortcut [id] in xml/shortcuts. */
    private fun staticShortcut(id: String): Intent {
        // A shortcut tag sets whether the intent and extra tags that follow belong to id, so only
        // that shortcut's intent is filled in.
        val xml = app().resources.getXml(R.xml.shortcuts)
        val intent = Intent()
        var mine = false
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            // Attributes are read in the android namespace.
            val a = { name: String -> xml.getAttributeValue("http://schemas.android.com/apk/res/android", name) }
            when (xml.name) {
                "shortcut" -> mine = a("shortcutId") == id
                "intent" -> if (mine) intent.setAction(a("action")).setClassName(a("targetPackage"), a("targetClass"))
                "extra" -> if (mine) intent.putExtra(a("name"), a("value"))
            }
        }
        return intent
    }

    /** The texts of the widget as a placed widget's session renders it now. */
    private fun widgetTexts(): List<String> {
        // Holds the composable the widget hands to its session; provideContent sets it.
        var shown: (@Composable () -> Unit)? = null
        val session = object : ContentReceiver {
            override suspend fun provideContent(content: @Composable () -> Unit): Nothing {
                shown = content
                throw CancellationException()
            }
        }
        // The session is passed as the coroutine context, where provideGlance reaches it.
        runBlocking(session) { runCatching { LinkerWidget().provideGlance(app(), AppWidgetId(1)) } }
        // The captured content is composed at a fixed 250 by 110 dp into RemoteViews. They are
        // applied to a plain FrameLayout so the text views can be read.
        val views = runBlocking { GlanceRemoteViews().compose(app(), DpSize(250.dp, 110.dp)) { shown!!() } }.remoteViews
        return texts(views.apply(app(), FrameLayout(app())))
    }

    /**
     * Walks depth first, so texts come in layout order; views that are neither text nor group add
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun staticShortcutSwitchesMode() {
        // Launching mode_global changes the mode in the API and in WidgetState alike.
        launch(staticShortcut("mode_global"))
        assertEquals("global", runBlocking { api().status().mode })
        assertEquals("global", WidgetState.read(app()).mode)
    }

    @Test
    fun toggleShortcutAsksConsentFirst() {
        openPort().use { port ->
            runBlocking { api().importNodes(nodeLine("A", port.localPort)) }
            // With stored state set to stopped, the dynamic toggle reads Connect.
            WidgetState.setRunning(app(), false)
            val toggle = { ShortcutManagerCompat.getDynamicShortcuts(app()).single { it.id == "toggle" } }
            assertEquals(str(R.string.connect), toggle().shortLabel.toString())
            // No VPN consent yet: the app opens to ask for it.
            val refused = launch(toggle().intent)
            // Without consent the shortcut opens MainActivity instead, and nothing starts.
            assertEquals(MainActivity::class.java.name, shadowOf(refused).nextStartedActivity.component?.className)
            assertFalse(running())
            grantConsent()
            launch(toggle().intent)
            until { running() }
            // Once the tunnel runs, the same shortcut reads Disconnect, and launching it again
            // stops the tunnel.
            assertEquals(str(R.string.disconnect), toggle().shortLabel.toString())
            launch(toggle().intent)
            until { !running() }
        }
    }

    @Test
    fun widgetShowsStateAndToggles() {
        openPort().use { port ->
            runBlocking { api().importNodes(nodeLine("Tokyo 1", port.localPort)) }
            // The widget renders saved state, so the API status is saved first.
            WidgetState.save(app(), runBlocking { api().status() })
            // Texts in order: the connection state, the label and the button.
            assertEquals(listOf(str(R.string.not_connected), str(R.string.home_auto), str(R.string.connect)), widgetTexts())
            grantConsent()
            // The toggle is invoked directly, with widget id 1 and no parameters.
            runBlocking { ToggleAction().onAction(app(), AppWidgetId(1), actionParametersOf()) }
            until { running() }
            assertEquals(listOf(str(R.string.connected), str(R.string.home_auto), str(R.string.disconnect)), widgetTexts())
        }
    }

    /**
     * Proxy selects among Auto, n1 and DIRECT. Auto is a url-test group currently on n1, whose
     * nickname is Tokyo 1.
     */
    private fun status(running: Boolean, mode: String = "rule", selected: String = "Auto") = Status(
        running = running, mode = mode, nodes = 1, lastError = null, nicknames = mapOf("n1" to "Tokyo 1"),
        groups = listOf(
            Group("Proxy", "select", listOf("Auto", "n1", "DIRECT"), selected, null),
            Group("Auto", "url-test", listOf("n1"), "", "n1"),
        ),
    )

    @Test
    fun widgetStateRules() {
        // The state read when nothing usable is stored.
        val none = WidgetState.State(false, "", false, "rule")
        assertEquals(none, WidgetState.read(app()))
        File(app().filesDir, "widget.json").writeText("{")
        // A broken file also reads as the empty state.
        assertEquals(none, WidgetState.read(app()))
        // A placed widget is redrawn on each change, and only then.
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(7, AppWidgetProviderInfo().apply {
            provider = ComponentName(app(), LinkerWidgetReceiver::class.java)
        })
        val redraws = { shadowOf(app()).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE } }
        WidgetState.save(app(), status(false))
        // Saving the same status twice sends one update broadcast.
        WidgetState.save(app(), status(false))
        assertEquals(1, redraws().size)
        WidgetState.setRunning(app(), true)
        // setRunning(true) turns both flags on, leaves label and mode alone, and sends a second
        // broadcast.
        assertEquals(WidgetState.State(true, "", true, "rule"), WidgetState.read(app()))
        assertEquals(2, redraws().size)
        // The broadcast carries only the bound id 7.
        assertEquals(listOf(7), redraws().last().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        // The label: direct mode, else Auto (chosen, off), else the line in use, else none.
        val labels = listOf(
            status(false) to str(R.string.home_auto),
            status(true) to "Tokyo 1",
            status(false, selected = "n1") to "Tokyo 1",
            status(false, selected = "") to str(R.string.home_no_line),
            status(false, mode = "direct", selected = "n1") to str(R.string.mode_direct),
        )
        // Each status is saved and then rendered; the label is the second text.
        for ((s, label) in labels) {
            WidgetState.save(app(), s)
            assertEquals(label, widgetTexts()[1])
        }
    }
}
