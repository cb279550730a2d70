/*
 * Opens the Rules and Modules pages from Settings. The profile is written by profiles(), which the
 * RuleChain runs outside the Compose rule, so it exists before the activity starts. rules() checks
 * that override additions, removals, an unreadable line and the final rule all appear, and that
 * search narrows the list. modules() checks a module's counts, its skipped sections and its detail
 * pages, walking back through the back dispatcher. MODULE is the stored text of the Ad Block
 * module. RulesRulesTest checks parseRuleList, rulesInPlace, searchRules and parseModules without
 * the UI.
 */
package dev.linker.android

import android.icu.text.MessageFormat
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules and modules through MainActivity's Settings tab, on a profile written to the files dir. */
@RunWith(RobolectricTestRunner::class)
class RulesModulesTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(profiles(
        "rules" to JSONObject()
            .put("rules", JSONArray(listOf("DOMAIN,a.com,DIRECT", "DOMAIN-SUFFIX,b.com,Proxy", "BOGUS,x,DIRECT", "MATCH,Proxy")))
            .put("overrides", JSONArray().put(JSONObject().put("name", "Ads").put("scope", "all").put("rules", JSONObject()
                .put("prepend", JSONArray(listOf("DOMAIN,ads.com,REJECT"))).put("delete", JSONArray(listOf("DOMAIN,a.com,DIRECT")))))),
        "modules" to JSONObject().put("modules", JSONArray()
            .put(JSONObject().put("name", "Ad Block").put("source", "https://lists.invalid/ads.sgmodule").put("enabled", true)
                .put("via", "proxy").put("text", MODULE))
            .put(JSONObject().put("name", "Quiet").put("enabled", false))),
    )).around(rule)

    private fun open(id: Int) {
        rule.onNodeWithText(str(R.string.nav_settings)).performClick()
        // The entry is scrolled into view before the click.
        rule.onNodeWithText(str(id)).performScrollTo().performClick()
    }
    /**
     * Posted to the UI thread and sent through the activity's back dispatcher, as a system back
     * press would be.
     */
    private fun back() = rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Scrolls the single lazy list to the first node containing text, then returns that node. It
     * fails where no node has a scroll-to-index action.
     */
    private fun see(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
        .let { rule.onNode(hasText(text, substring = true)) }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun rules() {
        open(R.string.rules_title)
        rule.waitForText("DOMAIN ads.com")
        for (t in listOf(str(R.string.ovr_mark_from, "Ads"), str(R.string.ovr_mark_removed, "Ads"), "DOMAIN-SUFFIX b.com",
            str(R.string.rules_unreadable), str(R.string.rules_everything_else))) see(t)

        // Back to the top so the search icon is on screen.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.onNodeWithContentDescription(str(R.string.rules_search)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("b.com")
        // Searching b.com hides the ads.com line and keeps DOMAIN-SUFFIX b.com.
        rule.waitUntil { !shown("DOMAIN ads.com") }
        rule.onNodeWithText("DOMAIN-SUFFIX b.com").assertExists()
        // Back closes the Rules page, returning to Settings where the Modules entry shows.
        back()
        rule.waitForText(str(R.string.mod_title))
    }

    @Test
    fun modules() {
        open(R.string.mod_title)
        rule.waitForText("Ad Block")
        // The counts text is an ICU MessageFormat with named arguments. It gives two rules
        // (URL-REGEX is not counted) and the two Host lines as one host and one dns entry,
        // followed by the source.
        val counts = MessageFormat(str(R.string.mod_counts)).format(mapOf("rules" to 2, "hosts" to 1, "dns" to 1))
        for (t in listOf("$counts · https://lists.invalid/ads.sgmodule", str(R.string.module_off), str(R.string.mod_pasted))) see(t)

        see("Ad Block").performClick()
        rule.waitForText(str(R.string.mod_show_rules, "Ad Block"))
        // Builds a skipped-section line: the plural count of lines in the section, then the
        // reason. Script has two lines and MITM one.
        fun skip(section: String, n: Int, reason: Int) =
            app().resources.getQuantityString(R.plurals.mod_skip_lines, n, n, section) + ": " + str(reason)
        // The module page lists the raw rule lines, URL-REGEX included, even though the counts
        // leave it out.
        for (t in listOf(str(R.string.mod_via, str(R.string.mod_via_proxy)), "DOMAIN,ads.com,REJECT", "DOMAIN-SUFFIX,track.com,REJECT",
            "URL-REGEX,^http://x,REJECT", skip("Script", 2, R.string.mod_reason_script), skip("MITM", 1, R.string.mod_reason_mitm))) see(t)
        // Each back pops one page: a detail page returns to the module list, and the last back
        // returns to Settings.
        back()
        see("Quiet").performClick()
        rule.waitForText(str(R.string.mod_never_run))
        back()
        rule.waitForText("Ad Block")
        back()
        rule.waitForText(str(R.string.rules_title))
    }
}

/**
 * The // line sits inside the string, so it is part of the module text.
 */
private val MODULE = """
    #!name=Ad Block
    [Rule]
    DOMAIN,ads.com,REJECT
    // A rule type the daemon does not read: left out.
    URL-REGEX,^http://x,REJECT
    DOMAIN-SUFFIX,track.com,REJECT
    [Host]
    ads.local = 127.0.0.1
    ads.example = server:1.1.1.1
    [Script]
    strip = type=http-response,pattern=^https://x,script-path=https://x.js
    clean = type=http-request,pattern=^https://y,script-path=https://y.js
    [MITM]
    hostname = %APPEND% x.com
""".trimIndent()

/** The rules the Rules and Modules pages rest on. */
class RulesRulesTest {
    @Test
    fun rulesInTheirPlaces() {
        val list = parseRuleList(JSONObject("""{"rules":[
            {"type":"DOMAIN","value":"a.com","policy":"DIRECT","line":"DOMAIN,a.com,DIRECT","source":"manual","removed_by":"X"},
            {"type":"AND","value":"","policy":"Proxy","line":"AND,((DOMAIN,b.com)),Proxy","conditions":[],"source":"site"},
            {"type":"final","policy":"Proxy","line":"FINAL,Proxy","source":"final"}],
            "overrides":[{"type":"DOMAIN","value":"c.com","policy":"REJECT","line":"DOMAIN,c.com,REJECT","override":"Y","before":9},
            {"type":"IP-CIDR","value":"10.0.0.0/8","policy":"DIRECT","line":"IP-CIDR,10.0.0.0/8,DIRECT","override":"Z"}]}"""))
        // Rules are numbered from 1 and overrides keep their index. Override 0 has before 9, past
        // the three rules, so it lands last; override 1 has no before and goes first.
        val entries = rulesInPlace(list)
        assertEquals(listOf("o1", "r1", "r2", "r3", "o0"), entries.map { e ->
            when (e) { is RuleEntry.Own -> "r${e.n}"; is RuleEntry.Added -> "o${e.index}" } })
        // Simple rules show type and value joined by a space. The AND rule with an empty value
        // keeps its raw line, and the final rule becomes EverythingElse.
        assertEquals(listOf(RuleText.Text("IP-CIDR 10.0.0.0/8"), RuleText.Text("DOMAIN a.com"),
            RuleText.Text("AND,((DOMAIN,b.com)),Proxy"), RuleText.EverythingElse), entries.take(4).map { ruleText(it.rule) })
        // Only the site source gets a tag; manual, final and override entries give null.
        assertEquals(listOf(null, null, "site", null), entries.take(4).map { ruleSourceTag(it.rule) })
        assertEquals(listOf("X"), entries.mapNotNull { it.rule.removedBy })
        // A blank query returns every entry.
        assertEquals(entries, searchRules(entries, "  "))
        // Each word is matched on its own. "direct x" hits a.com (policy DIRECT, removed by X) but
        // not the DIRECT override under Z.
        assertEquals(listOf(entries[1]), searchRules(entries, "direct x"))
        // "reject y" matches the c.com override through its policy and override name.
        assertEquals(listOf(entries[4]), searchRules(entries, "reject y"))
    }

    @Test
    fun modulesAsRead() {
        val m = parseModules(JSONObject("""{"modules":[{"name":"M","description":"","update":null,"skipped":[
            {"section":"Host","line":4,"code":"host_mapping","key":"a"}]},{"name":"N","update":{}}]}"""))
        // An empty description and a null update read as no update. The skip's missing fields come
        // back as 0 and null.
        assertEquals(Module("M", null, "", false, false, "", emptyList(), 0, 0,
            listOf(ModuleSkip("Host", 4, 0, "host_mapping", "a", null)), emptyList(), null, false), m[0])
        // An empty update object still counts as an update.
        assertEquals(true, m[1].hasUpdate)
    }
}
