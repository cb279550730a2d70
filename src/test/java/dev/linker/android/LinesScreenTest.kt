/*
 * Drives the Lines tab in MainActivity, with lines imported through the daemon's API before each
 * launch. An empty Compose rule attaches to the activity that open launches with ActivityScenario,
 * so importing comes first. The tests browse with region chips, filters, search and views, pick a
 * line or Auto, test only the lines shown, jump to the line in use, and open a policy group's
 * page. Lines share one port per test from openPort, except where a test uses closedPort to get a
 * line that is expected to show down. One test serves a subscription from a local HttpServer.
 */
package dev.linker.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Lines tab through MainActivity and the daemon stand-in. */
@RunWith(RobolectricTestRunner::class)
class LinesScreenTest {
    /**
     * An empty rule launches nothing itself, leaving the launch to open after the import.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Lazy, so each test asks openPort for a port once, at first use, and all its lines share it.
     */
    private val port by lazy { openPort().localPort }

    /**
     * Builds a node line for the shared port; params carries extras such as a country or city
     * code.
     */
    private fun line(name: String, params: String = "") = nodeLine(name, port, params)
    private fun node(text: String) = rule.onNodeWithText(text)
    /**
     * assertCountEquals(0) checks once without waiting, so it is only used right after a change
     * the UI has already shown.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).assertCountEquals(0)
    private fun selected() = runBlocking { api().status().mainGroup?.selected }
    /**
     * Waits for a node carrying both the name and the current marker, so the marker has to be on
     * that line's row.
     */
    private fun tagged(name: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(name) and hasText(str(R.string.lines_current))).fetchSemanticsNodes().isNotEmpty()
    }
    private fun search(q: String) {
        rule.onNodeWithContentDescription(str(R.string.lines_search)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(q)
    }
    private fun menu(choice: String) {
        rule.onNodeWithContentDescription(str(R.string.filters)).performClick()
        node(choice).performScrollTo().performClick()
    }

    /** Imports [lines] (the catalogue loads at the start), starts the app and opens the Lines tab. */
    private fun open(vararg lines: String) {
        // The Lines item is matched as selectable so the bottom tab is clicked, not other text
        // with the same label.
        runBlocking { api().importNodes(lines.joinToString("\n")) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNode(hasText(str(R.string.nav_lines)) and isSelectable()).performClick()
        rule.waitForText(str(R.string.lines_subtitle))
    }

    @Test
    fun browse() {
        // Loopback server on a free port whose /s serves one line, Omega in DE.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/s") { ex ->
            val b = line("Omega", "country=DE").toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        // The subscription is added before open so its line is in the first catalogue as source
        // Work.
        runBlocking { api().addSubscription("Work", "http://127.0.0.1:${server.address.port}/s", "Proxy") }
        // Regions: JP gets Alpha, Beta and, by its name, Tokyo 3; US, SG, FR and Work's DE get one
        // each; Zeta has none, so DE is the sixth region and folds away.
        open(line("Alpha", "country=JP&city=Osaka"), line("Beta", "country=JP"), line("Tokyo 3"), line("Gamma", "country=US"),
            line("Delta", "country=SG"), line("Eps", "country=FR"), line("Zeta"))
        // Places come from the daemon's regions, else from the name; the sixth region folds behind "More".
        rule.waitForText("Japan · Osaka · ${str(R.string.lines_manual)}")
        // Tokyo 3 has no country, so its place comes from the name and shows as "Japan 3".
        node("Japan 3").assertExists()
        // The chip row is the node with a horizontal scroll range.
        val chips = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
        // Opening "More 1" brings in the folded region; then "Elsewhere 1" filters down to Zeta.
        chips.performScrollToNode(hasText("${str(R.string.loc_more_regions)} 1")).also { node("${str(R.string.loc_more_regions)} 1").performClick() }
        chips.performScrollToNode(hasText("Elsewhere 1")).also { node("Elsewhere 1").performClick() }
        gone("Alpha")
        node("Zeta").assertExists()
        // The source filter on top of the region leaves nothing; clear resets both.
        menu("Work 1")
        node(str(R.string.lines_no_match)).assertExists()
        node(str(R.string.lines_clear)).performClick()
        search("gam")
        gone("Alpha")
        rule.onNodeWithContentDescription(str(R.string.clear_search)).performClick()
        menu(str(R.string.loc_view_cards))
        // In card view Alpha and Beta sit side by side, with equal top edges.
        assertEquals(node("Alpha").getBoundsInRoot().top, node("Beta").getBoundsInRoot().top)
        menu("Work 1")
        // Filtered to Work and grouped by subscription, the Work section and its Omega line show.
        menu(str(R.string.loc_by_sub))
        node("Work").assertExists()
        node("Omega").assertExists()
        server.stop(0)
    }

    @Test
    fun chooseLineOrAuto() {
        open(line("Alpha"), line("Beta"))
        // Clicking a line is expected to select it in the main group, both on screen and in the
        // daemon.
        node("Beta").performClick()
        tagged("Beta")
        assertEquals("Beta", selected())
        // Several nodes may read Auto; the first clickable one is the Auto entry.
        rule.onAllNodes(hasText(str(R.string.home_auto)) and hasClickAction()).onFirst().performClick()
        tagged(str(R.string.home_auto))
        assertEquals("Auto", selected())
    }

    @Test
    fun testVisibleLines() {
        // Beta uses closedPort, so after the full test it is expected to show down.
        open(line("Alpha"), nodeLine("Beta", closedPort()), line("Gamma"))
        search("alpha")
        // With the search leaving one line, the test button's description uses the plural for one,
        // and only Alpha gets a delay.
        rule.onNodeWithContentDescription(app().resources.getQuantityString(R.plurals.loc_test_n, 1, 1)).performClick()
        rule.waitForText(" ms")
        assertEquals(setOf("Alpha"), runBlocking { api().delays().keys })
        rule.onNodeWithContentDescription(str(R.string.clear_search)).performClick()
        // Without a search the whole list is tested, so all three lines get delays.
        rule.onNodeWithContentDescription(str(R.string.lines_test)).performClick()
        rule.waitForText(str(R.string.quality_down))
        assertEquals(setOf("Alpha", "Beta", "Gamma"), runBlocking { api().delays().keys })
    }

    @Test
    fun locateLineInUse() {
        open(*Array(20) { line("Line %02d".format(it + 1)) })
        runBlocking { api().select("Proxy", "Line 20") }
        val locate = str(R.string.loc_locate_current, "Line 20")
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(locate)).fetchSemanticsNodes().isNotEmpty() }
        search("line 01")
        gone("Line 20")
        rule.onNodeWithContentDescription(locate).performClick()
        rule.waitForText("Line 20")
        node("Line 20").assertIsDisplayed()
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(0)
    }

    @Test
    fun policyGroupOpensGroupPage() {
        open(line("Alpha"))
        // Scrolls the list to the item keyed "pol:Auto", then opens the node that has both Auto
        // and the url-test label.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("pol:Auto")
        rule.onNode(hasText("Auto") and hasText(str(R.string.group_url_test))).performClick()
        rule.waitForText(app().resources.getQuantityString(R.plurals.pol_members, 1, 1))
        // Back goes through the activity's dispatcher and must return to the Lines tab.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText(str(R.string.lines_subtitle))
    }
}
