/*
 * Drives MainActivity under a Compose rule through one group's page, reached from the Lines tab. A
 * profile rule writes tunnel.json with two lines before the activity rule launches the app. The
 * test then walks through the page in order: the summary, a group test, sorting by speed, text
 * search, a member's score detail and leaving by the header button. Waits go through the rule's
 * waitUntil and waitForText, since the daemon's results reach the UI asynchronously. Config gives
 * every test a screen 900dp tall.
 */
package dev.linker.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A group's page through MainActivity: Lines tab -> the stand-in's "Auto" group -> its page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class GroupScreenTest {
    // The lines are in the profile before the app starts, so its first catalogue has their kinds.
    private val profile = object : ExternalResource() {
        // Osaka 2 gets a port from closedPort and Tokyo 1 one from openPort; later steps expect
        // Osaka 2 to end up down and Tokyo 1 to get a delay in milliseconds.
        override fun before() = File(app().filesDir, "tunnel.json").writeText(JSONObject().put("nodes", JSONArray()
            .put(JSONObject().put("link", nodeLine("Osaka 2", closedPort())))
            .put(JSONObject().put("link", nodeLine("Tokyo 1", openPort().localPort)))).toString())
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule makes profile's before() run ahead of the activity rule's launch; in the other
     * order MainActivity would start before tunnel.json exists.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(profile).around(rule)

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Formats the string resource with its arguments, then waits for that exact text.
     */
    private fun seen(id: Int, vararg a: Any) = rule.waitForText(str(id, *a))
    /**
     * Polls for up to ten seconds until no node carries the text, so disappearing after an async
     * update still passes.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Top edge of the node in root coordinates; comparing two of them checks the order of rows on
     * screen.
     */
    private fun y(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y
    private fun openAuto() {
        // Scrolls the first scrollable container until the "›" entry is composed; pol_test only
        // appears once the group page is open.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("›"))
        rule.onNodeWithText("›").performScrollTo().performClick()
        seen(R.string.pol_test)
    }

    @Test
    fun inspectAndSteerAGroup() {
        tap(str(R.string.nav_lines))
        rule.waitForText("Osaka 2")
        openAuto()
        // Summary: members and kind, current member; rows with kind and the untested badge.
        rule.waitForText(app().resources.getQuantityString(R.plurals.pol_members, 2, 2) + " · " + str(R.string.group_url_test))
        seen(R.string.lines_current)
        rule.waitForText("vless")
        seen(R.string.pol_score_untested)
        // Before any test the rows keep profile order, so Osaka 2 is above Tokyo 1.
        assertTrue(y("Osaka 2") < y("Tokyo 1"))

        // Testing the group fills delays and scores; Auto moves off the dead member.
        tap(str(R.string.pol_test))
        // Testing marks Osaka 2 down by health check, and the page announces the switch away from
        // it.
        seen(R.string.pol_switch_down_check, "Osaka 2")
        rule.waitForText(" ms")
        seen(R.string.quality_down)
        rule.onNodeWithContentDescription(str(R.string.filters)).performClick()
        tap(str(R.string.pol_sort))
        // After sorting by speed, Tokyo 1, which has a delay, must rise above Osaka 2, which is
        // down.
        rule.waitUntil(10_000) { y("Tokyo 1") < y("Osaka 2") }

        // Filtering by text.
        rule.onNodeWithContentDescription(str(R.string.pol_search_group, "Auto")).performClick()
        // The search field is found by its label, which uses the same string as the search
        // button's description.
        rule.onNodeWithText(str(R.string.pol_search_group, "Auto")).performTextInput("tok")
        gone("Osaka 2")
        rule.onNodeWithText(str(R.string.lines_no_match)).assertDoesNotExist()
        // A term no member matches must bring up the no-match message, which was absent while
        // "tok" matched.
        rule.onNode(hasSetTextAction()).performTextReplacement("nowhere")
        seen(R.string.lines_no_match)
        rule.onNodeWithContentDescription(str(R.string.clear_search)).performClick()
        rule.waitForText("Osaka 2")

        // A url-test member opens its score detail.
        tap("Tokyo 1")
        // After one test run Tokyo 1 has few samples, so its detail shows the few-samples text.
        seen(R.string.pol_detail_few)
        tap("OK")
        gone(str(R.string.pol_detail_few))

        // Back by the header's button.
        val unlabelled = SemanticsMatcher("unlabelled") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        rule.onNode(hasClickAction() and unlabelled).performClick()
        // pol_test going away means the page has closed.
        gone(str(R.string.pol_test))
    }
}
