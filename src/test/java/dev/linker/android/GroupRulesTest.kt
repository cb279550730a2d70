/*
 * Checks the pure helpers behind the group page and one select interaction on GroupScreen. The
 * helpers turn a Group, the daemon's down and switch texts and a member's score into what the page
 * shows. They also order and filter members, and pick which groups get a page of their own. Most
 * assertions build groups through g, which varies only the type, members, selected and now fields.
 * The last check renders GroupScreen with a fixed Status and records the select callback's
 * arguments.
 */
package dev.linker.android

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.linker.android.ui.GroupScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the group page rests on (Policy.kt), and its select branch. */
@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The group's name is its type, so names in otherGroups results read as kinds; by default the
     * members are A, B and C, A is selected and now is null.
     */
    private fun g(type: String, members: List<String> = listOf("A", "B", "C"), selected: String = "A", now: String? = null) =
        Group(name = type, type = type, members = members, selected = selected, now = now)

    @Test
    fun kindCurrentAndBackup() {
        assertEquals("select", groupKind("selector"))
        assertEquals("fallback", groupKind("fallback"))
        // For url-test, a selected A that is currently on B reads "A → B"; for select, whose now
        // equals selected, only the name shows.
        assertEquals("A \u2192 B", currentText(g("url-test", now = "B")))
        assertEquals("A", currentText(g("select", now = "A")))
        // Both no current member (load-balance with now null) and an empty selected name give no
        // current text at all.
        assertNull(currentText(g("load-balance")))
        assertNull(currentText(g("select", selected = "")))
        // A fallback whose selected member is not its first counts as on backup; the same C on a
        // select group does not.
        assertTrue(onBackup(g("fallback", selected = "C")))
        assertFalse(onBackup(g("fallback")))
        assertFalse(onBackup(g("select", selected = "C")))
        // The skipped members are those listed before the selected one, in member order: with C
        // selected, A and B.
        assertEquals(listOf("A", "B"), skippedMembers(g("fallback", selected = "C")))
    }

    @Test
    fun downAndSwitchReasons() {
        // The expected parses: null is Unknown, "health check failed: X" keeps X, "N connection
        // failures in a row: X" keeps N and X, and any other text is kept whole.
        assertEquals(DownReason.Unknown, downReason(null))
        assertEquals(DownReason.Check("timeout"), downReason("health check failed: timeout"))
        assertEquals(DownReason.Failures(3, "refused"), downReason("3 connection failures in a row: refused"))
        assertEquals(DownReason.Other("gone"), downReason("gone"))
        // sw builds a switch from A to B with the given reason text and failover flag; the last
        // field is left empty.
        fun sw(reason: String, failover: Boolean = true) = GroupSwitch("A", "B", reason, failover, "")
        // A switch that is not a failover is Better even when its text says the member is down, so
        // the reason text only decides the kind for failovers.
        assertEquals(SwitchWhy.Better, switchWhy(sw("A is down (health check failed)", failover = false)))
        assertEquals(SwitchWhy.DownFailures(4), switchWhy(sw("A is down (4 connection failures in a row)")))
        assertEquals(SwitchWhy.DownCheck, switchWhy(sw("A is down (health check failed)")))
        assertEquals(SwitchWhy.Down, switchWhy(sw("lost")))
    }

    @Test
    fun scoreStates() {
        // A success rate of 0.916 shows as Rate(92): 91.6 percent rounds up.
        val up = MemberScore(score = 80, successRate = 0.916, latencyMs = 120, samples = 12, few = false, down = false, downReason = null, failures = 0)
        assertEquals(ScoreState.Rate(92), scoreState(up))
        // few alone gives Few, but once down is set the down state wins, as the next line shows
        // with few still true.
        assertEquals(ScoreState.Few, scoreState(up.copy(few = true)))
        assertEquals(ScoreState.DownFailures(3), scoreState(up.copy(few = true, down = true, downReason = "failures", failures = 3)))
        assertEquals(ScoreState.DownCheck, scoreState(up.copy(down = true, downReason = "check")))
        assertEquals(ScoreState.Down, scoreState(up.copy(down = true, downReason = "other")))
    }

    @Test
    fun shownMembersAndOtherGroups() {
        // Two members differ only in letter case, so the query must match without regard to case.
        val group = g("select", members = listOf("Tokyo 1", "tokyo 2", "Paris", "Oslo"))
        val delays = mapOf("Tokyo 1" to Delay(300, null), "tokyo 2" to Delay(null, "refused"), "Paris" to Delay(40, null))
        // The query " TOKYO " is trimmed and matched case-insensitively; the matches keep member
        // order.
        assertEquals(listOf("Tokyo 1", "tokyo 2"), shownMembers(group, " TOKYO ", false, delays))
        // Sorted by speed: measured members by delay (Paris 40 ms, Tokyo 1 300 ms), then untested
        // Oslo, then tokyo 2, which failed.
        assertEquals(listOf("Paris", "Tokyo 1", "Oslo", "tokyo 2"), shownMembers(group, "", true, delays))
        val status = Status(running = false, mode = "rule", nodes = 0, nicknames = emptyMap(), lastError = null,
            groups = listOf(g("url-test"), g("select"), g("fallback")))
        // Select-type groups are left out and the other groups keep their order.
        assertEquals(listOf("url-test", "fallback"), otherGroups(status).map { it.name })
    }

    /** The stand-in's only select group is the main one, which Lines doesn't list: a page for another. */
    @Test
    fun selectGroupSwitchesToAnotherMemberOnly() {
        // Collects each (group, member) pair the select callback receives.
        val picks = mutableListOf<Pair<String, String>>()
        val status = Status(running = false, mode = "rule", nodes = 2, nicknames = emptyMap(), lastError = null,
            groups = listOf(g("select"), Group("Pick", "select", listOf("A", "B"), "A", null)))
        // The second lambda is the select callback; the other callbacks do nothing.
        rule.setContent { GroupScreen("Pick", status, emptyMap(), emptyMap(), false, false, {}, { g, m -> picks += g to m }, {}) }
        // A is the group's selected member, so its click must not reach the callback; only the
        // click on B is recorded.
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("B").performClick()
        assertEquals(listOf("Pick" to "B"), picks)
    }
}
