/*
 * Checks plain rule functions used by the Home tab, the first run and adding lines. It covers when
 * onboarding shows and which step it is on, and when pasted text counts as a subscription link. It
 * also covers the quality bucket for a delay, the exit node and Auto member derived from a
 * Status's groups, and the widget state. All of them are called directly, without the UI or the
 * daemon.
 */
package dev.linker.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Home tab, the first run and adding lines rest on. */
class HomeRulesTest {
    /**
     * Every Status built here has two nodes and mode "rule"; only running, groups and nicknames
     * vary.
     */
    private fun status(running: Boolean, vararg groups: Group, nicknames: Map<String, String> = emptyMap()) =
        Status(running = running, mode = "rule", nodes = 2, groups = groups.toList(), nicknames = nicknames, lastError = null)

    /**
     * Auto is a url-test group currently on HK1, and Proxy is a select group whose members include
     * Auto, two lines and DIRECT.
     */
    private val auto = Group("Auto", "url-test", listOf("HK1", "JP1"), selected = "HK1", now = "HK1")
    private fun proxy(selected: String, now: String? = null) =
        Group("Proxy", "select", listOf("Auto", "HK1", "JP1", "DIRECT"), selected, now)

    @Test
    fun onboardingShowsAndSteps() {
        // Onboarding shows with an empty state and zero nodes, but not when the node count is
        // null, when nodes exist, or once the state is "done"; an "active" state keeps it showing
        // even with nodes.
        assertTrue(Onboarding.shows("", 0))
        assertFalse(Onboarding.shows("", null))
        assertFalse(Onboarding.shows("", 2))
        assertFalse(Onboarding.shows("done", 0))
        assertTrue(Onboarding.shows("active", 2))
        // The step is 1 with no nodes, and with nodes it is 2 or 3 depending on the second
        // argument.
        assertEquals(1, Onboarding.step(0, true))
        assertEquals(2, Onboarding.step(2, false))
        assertEquals(3, Onboarding.step(2, true))
    }

    @Test
    fun subscriptionTextIsOneHttpLine() {
        // Whitespace and a trailing newline around one http or https link are accepted; two lines,
        // another scheme or empty text are not.
        assertTrue(looksLikeSubscription("  https://example.com/s?t=1 \n"))
        assertTrue(looksLikeSubscription("http://127.0.0.1:8080/s"))
        assertFalse(looksLikeSubscription("https://a/s\nhttps://b/s"))
        assertFalse(looksLikeSubscription("vless://u@127.0.0.1:1#A"))
        assertFalse(looksLikeSubscription(""))
    }

    @Test
    fun qualityBuckets() {
        assertEquals(Quality.Unknown, qualityOf(null))
        assertEquals(Quality.Unknown, qualityOf(Delay(null, null)))
        assertEquals(Quality.Down, qualityOf(Delay(120, "refused")))
        // Bucket edges: up to 199 ms is Great, 200 to 499 is Ok, 500 and above is Slow; an error
        // makes it Down even with a delay.
        assertEquals(Quality.Great, qualityOf(Delay(199, null)))
        assertEquals(Quality.Ok, qualityOf(Delay(200, null)))
        assertEquals(Quality.Ok, qualityOf(Delay(499, null)))
        assertEquals(Quality.Slow, qualityOf(Delay(500, null)))
    }

    @Test
    fun exitNodeFollowsGroupsAndAutoMemberIsTheUrlTest() {
        // The exit node follows the selected member through groups: Proxy picks Auto, whose
        // current member is HK1; on the next lines a direct pick of JP1 gives JP1, and Proxy's own
        // now of JP1 wins over its selected Auto.
        assertEquals("HK1", status(false, proxy("Auto"), auto).exitNode)
        assertEquals("JP1", status(false, proxy("JP1"), auto).exitNode)
        assertEquals("JP1", status(false, proxy("Auto", now = "JP1"), auto).exitNode)
        assertNull(status(false, proxy(""), auto).exitNode)
        // autoMember is expected to be "Auto" even while Proxy has JP1 picked, and the group chain
        // with no url-test group gives null.
        assertEquals("Auto", status(false, proxy("JP1"), auto).autoMember)
        assertNull(status(false, auto).exitNode)
        // A cycle of groups ends after eight hops.
        val a = Group("A", "select", listOf("B"), "B", null)
        val b = Group("B", "select", listOf("A"), "A", null)
        assertEquals("B", status(false, a, b).exitNode)
        assertNull(status(false, a, b).autoMember)
    }

    @Test
    fun widgetStateFromStatus() {
        // A stopped status with no select group mirrors to the widget as off, with empty text and
        // the mode unchanged.
        assertEquals(WidgetState.State(false, "", false, "rule"), WidgetState.of(status(false, auto)))
    }
}
