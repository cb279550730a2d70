/*
 * Runs the subscription and override screens on a profile written by profiles() ahead of
 * MainActivity. A StandardTestDispatcher makes coroutines resume on the main thread.
 * subscriptions() serves node lines from a local HttpServer whose body and status code the test
 * changes between steps. It then adds, updates, fails and removes a subscription, checking that
 * the Lines tab follows. overrides() checks an all-scope override and one scoped to a subscription
 * the profile lacks. SettingsRulesTest checks the parsers and the scope and status helpers
 * directly.
 */
package dev.linker.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Subscriptions and overrides through MainActivity's Settings tab, then the rules they rest on. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    // Coroutines resume on the main thread, as under AndroidUiDispatcher (the toasts need it).
    private val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Old targets subscription Gone, which does not exist, so it shows as orphaned. Its deletion
     * has nothing to match.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(profiles("overrides" to JSONObject()
        .put("rules", JSONArray(listOf("DOMAIN,a.com,DIRECT", "MATCH,Proxy")))
        .put("overrides", JSONArray()
            .put(JSONObject().put("name", "Ads").put("scope", "all")
                .put("rules", JSONObject().put("prepend", JSONArray(listOf("DOMAIN,ads.com,REJECT")))))
            .put(JSONObject().put("name", "Old").put("scope", "subscription:Gone").put("enabled", false)
                .put("rules", JSONObject().put("delete", JSONArray(listOf("DOMAIN,b.com,DIRECT")))))))).around(rule)

    // What these tests tap sits at the top of the Settings tab.
    private fun tap(id: Int) = rule.onNodeWithText(str(id)).performClick()
    /**
     * n picks the plural form and args fill the text, so the count is passed again wherever the
     * text shows it.
     */
    private fun plural(id: Int, n: Int, vararg args: Any) = app().resources.getQuantityString(id, n, *args)

    @Test
    fun subscriptions() {
        val port = openPort().localPort
        // These are vars because the handler reads served and code on each request, so it serves
        // whatever the test sets next.
        var served = nodeLine("Sub A", port) + "\n" + nodeLine("Sub B", port)
        var code = 200
        // Port 0 lets the system pick a free loopback port; backlog 0 takes the default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/s") { ex ->
            val b = served.toByteArray()
            ex.sendResponseHeaders(code, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        tap(R.string.nav_settings)
        rule.waitForText(str(R.string.sub_empty))
        // A hand-imported line sits beside the subscription, and the row still counts only the two
        // served lines.
        runBlocking { api().importNodes(nodeLine("Hand", port)) }
        tap(R.string.add_subscription)
        rule.onNodeWithText(str(R.string.sub_name)).performTextInput("Work")
        rule.onNodeWithText(str(R.string.sub_url)).performTextInput("http://127.0.0.1:${server.address.port}/s")
        tap(R.string.sub_add)
        // The row reads two lines, updated just now, once both served lines are parsed.
        rule.waitForText(plural(R.plurals.sub_line, 2, 2, str(R.string.sub_just_now)))
        // The Lines tab names the new lines' subscription at once.
        tap(R.string.nav_lines)
        rule.waitForText("\u00b7 Work")
        tap(R.string.nav_settings)

        // Changing served before updating one subscription makes its count drop to one.
        served = nodeLine("Sub C", port)
        tap(R.string.sub_update_one)
        rule.waitForText(plural(R.plurals.sub_line, 1, 1, str(R.string.sub_just_now)))
        // With status 500 the update fails and the row shows the status. The Lines tab still lists
        // Sub C afterwards.
        code = 500
        tap(R.string.sub_update_all)
        rule.waitForText("HTTP 500")

        // The Lines tab follows the subscription's lines.
        tap(R.string.nav_lines)
        rule.waitForText("Sub C")
        tap(R.string.nav_settings)
        tap(R.string.sub_remove)
        rule.onNodeWithText(str(R.string.sub_remove_confirm, "Work")).assertExists()
        // The confirm button has the same text as the row's remove button, so it is picked by
        // having a dialog ancestor.
        rule.onNode(hasText(str(R.string.sub_remove)) and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText(str(R.string.sub_empty))
        server.stop(0)
    }

    @Test
    fun overrides() {
        tap(R.string.nav_settings)
        // The orphan note shows at once, since Old names a missing subscription.
        rule.waitForText(str(R.string.ovr_scope_all))
        rule.onNodeWithText(str(R.string.ovr_orphan)).assertExists()
        tap(R.string.ovr_scope_all)
        rule.waitForText("Ads")
        rule.onNodeWithText(str(R.string.ovr_all_title)).assertExists()
        // Ads has one prepend rule, so the one-rule plural form is used.
        rule.onNodeWithText(plural(R.plurals.ovr_ops_rules, 1, 1)).assertExists()
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Below the fold; scrolling waits on the test dispatcher, so the row's click action is run.
        rule.onNodeWithText("Gone", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Old")
        // Old is disabled and scoped to a missing subscription, so its page shows the
        // missing-scope text, the off hint and both warnings.
        for (id in listOf(R.string.ovr_scope_missing, R.string.ovr_off_hint, R.string.ovr_warn_scope_missing, R.string.ovr_warn_no_match)) {
            rule.onNodeWithText(str(id), substring = true).assertExists()
        }
    }
}

/** The rules subscriptions and overrides rest on. */
class SettingsRulesTest {
    @Test
    fun subscriptionsAndOverrides() {
        // An empty updated_at reads as null, missing nodes as 0, and missing last_error as null.
        val subs = parseSubscriptions(JSONArray("""[{"name":"a","nodes":3,"updated_at":"2024-01-01T00:00:00Z","failures":0},
            {"name":"b","updated_at":"","last_error":"HTTP 500","failures":2}]"""))
        assertEquals(Subscription("a", 3, "2024-01-01T00:00:00Z", null, 0), subs[0])
        assertEquals(Subscription("b", 0, null, "HTTP 500", 2), subs[1])

        val all = parseOverrides(JSONObject("""{"overrides":[
            {"name":"x","scope":"all","active":true,"rules":{"prepend":["r1"],"append":["r2"],"delete":["r3"]},
             "nodes":{"remove":["n"],"patch":[{}]},"groups":{"members":{"G":[],"H":[]},"append":["g"]},
             "warnings":[{"code":"override.no_match","text":"t","node":""}]},
            {"name":"y","scope":"subscription:s","enabled":false},
            {"name":"z","scope":"subscription:gone","active":true},
            {"name":"w","scope":"subscription:gone","active":false}]}"""))
        val x = all[0]
        // Rules count prepend, append and delete entries (3). Nodes count remove and patch (2).
        // Groups count the two member keys plus append (3).
        assertEquals(Triple(3, 2, 3), Triple(x.rules, x.nodes, x.groups))
        // An empty node string reads as null.
        assertEquals(listOf(OverrideWarning("override.no_match", "t", null)), x.warnings)
        // enabled defaults to true when absent.
        assertEquals(true, all[2].enabled)
        // Two overrides share the gone scope and one uses all; a scope no override uses gives
        // null.
        assertEquals(OverrideScope("subscription:gone", 2, 0, false), overrideScope(all, "subscription:gone"))
        assertEquals(OverrideScope("all", 1, 0, true), overrideScope(all, "all"))
        assertNull(overrideScope(all, "subscription:none"))
        // Scopes whose subscription is missing from the given list come back by name. s is listed,
        // so only gone remains, once, though two overrides use it.
        assertEquals(listOf("gone"), orphanScopes(all, listOf("s")))

        // The status depends on the override: Ops carries the counts, Off is for a disabled one,
        // Nothing for an active one with no ops, and Inactive for active false.
        assertEquals(OverrideStatus.Ops(3, 2, 3), overrideStatus(x))
        assertEquals(OverrideStatus.Off, overrideStatus(all[1]))
        assertEquals(OverrideStatus.Nothing, overrideStatus(all[2]))
        assertEquals(OverrideStatus.Inactive, overrideStatus(all[3]))
    }
}
