/*
 * Jetpack Compose pages that show, read-only, the rules in effect and the installed modules, plus
 * small shared pieces (page title, hint, spinner, section title) that other pages also use.
 * RulesScreen loads a RuleList once from AppState, merges it with rulesInPlace, filters it by the
 * saved query through searchRules, and draws each entry with RuleRow. ModulesScreen loads the
 * module list once and saves only the open module's name; it looks that name up in the current
 * list and, when it finds the module, shows ModuleScreen in place of the list. Labels come from
 * string resources, and the count and skip texts have fallbacks when no pattern or code matches.
 */
package dev.linker.android.ui

import android.icu.text.MessageFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import dev.linker.android.AppState
import dev.linker.android.Module
import dev.linker.android.ModuleSkip
import dev.linker.android.R
import dev.linker.android.Rule
import dev.linker.android.RuleEntry
import dev.linker.android.RuleList
import dev.linker.android.RuleText
import dev.linker.android.rulesInPlace
import dev.linker.android.ruleSourceTag
import dev.linker.android.ruleText
import dev.linker.android.searchRules

@Composable
fun PageTitle(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    // Every page title registers its own back handler, so the system back gesture does the same
    // thing as the back icon on whichever page is showing.
    BackHandler(onBack = onBack)
    Row(
        Modifier.padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { BackIcon() }
        // The title gets weight 1f, so it takes all width the icon and actions leave and pushes
        // the actions to the right edge; long titles are cut with an ellipsis to one line.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

@Composable
fun Hint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(20.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun Loading() {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { CircularProgressIndicator() }
}

/** The rules in effect, loaded once from [state]; searchable. */
@Composable
fun RulesScreen(state: AppState, onBack: () -> Unit) {
    // A null value means the rules are still loading. This uses plain remember, not
    // rememberSaveable, so a recreated screen starts as null and loads the rules again.
    var rules by remember { mutableStateOf<RuleList?>(null) }
    // The query and the search-open flag survive recreation through rememberSaveable, so a
    // half-typed search is kept on rotation.
    var query by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    // Runs once each time the screen enters composition. A null from state.rules() becomes an
    // empty RuleList, so the page leaves the spinner and shows an empty list with its footer.
    LaunchedEffect(Unit) { rules = state.rules() ?: RuleList(emptyList(), emptyList()) }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { RulesHeader(onBack, searchOpen) { searchOpen = !searchOpen } }
        // The field's close button clears the query and closes the search together, so both
        // conditions turn false at once. The header toggle alone cannot hide the field while text
        // remains.
        if (searchOpen || query.isNotEmpty()) item { RulesSearchField(query, { query = it }) { searchOpen = false } } // keep open while a query is carried
        // The delegated var is copied into a local so the null check below can smart-cast it.
        val r = rules
        // Returning from the builder after the spinner item leaves out the rule rows and the
        // footer until the rules arrive.
        if (r == null) { item { Loading() }; return@LazyColumn }
        val all = rulesInPlace(r)
        val shown = searchRules(all, query)
        // The "r" and "o" prefixes keep own-rule numbers and added-rule indexes in separate key
        // spaces. For example, own rule 3 becomes "r3" and added index 3 becomes "o3", so
        // LazyColumn never sees the same key twice for these two kinds.
        items(shown, key = { e -> when (e) { is RuleEntry.Own -> "r${e.n}"; is RuleEntry.Added -> "o${e.index}" } }) { e -> RuleEntryItem(e) }
        item { RulesFooter() }
    }
}

/** The rules page's title row: back, and the search toggle. */
@Composable
private fun RulesHeader(onBack: () -> Unit, searchOpen: Boolean, onToggle: () -> Unit) =
    PageTitle(stringResource(R.string.rules_title), onBack) { SearchButton(stringResource(R.string.rules_search), onToggle) }

/** The rules search box; its close button empties the query and closes the search. */
@Composable
private fun RulesSearchField(query: String, onChange: (String) -> Unit, onClose: () -> Unit) =
    SearchField(query, onChange, stringResource(R.string.rules_search), onClose = { onChange(""); onClose() },
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))

/** An own rule (struck through once an override removed it), or an override's added rule marked with its name. */
@Composable
private fun RuleEntryItem(e: RuleEntry) = when (e) {
    is RuleEntry.Own -> RuleRow(e.n, e.rule, e.rule.removedBy?.let { stringResource(R.string.ovr_mark_removed, it) },
        dropped = e.rule.removedBy != null)
    is RuleEntry.Added -> RuleRow(null, e.rule, stringResource(R.string.ovr_mark_from, e.override))
}

/**
 * Shared footer saying the list cannot be edited here; ModulesScreen uses the same text.
 */
@Composable private fun RulesFooter() = Hint(stringResource(R.string.read_only_here))

/**
 * One rule row: priority, rule text, source tag and policy, with an optional subtitle
 * and an error line below. A [dropped] rule is shown at half opacity with its text struck through.
 */
@Composable
internal fun RuleRow(priority: Int?, rule: Rule, subtitle: String? = null, dropped: Boolean = false) {
    // LocalTones supplies the error colour t.bad. Inside the rule text below, the name t is
    // rebound to the RuleText.
    val t = LocalTones.current
    // The alpha modifier applies to the whole row, so a dropped rule's number, tag, subtitle and
    // policy all dim together.
    val rowOpacity = if (dropped) 0.50f else 1.0f
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(rowOpacity)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Added rules have no priority and get an empty string, but the 24dp minimum width keeps
        // their text lined up with numbered rows.
        Text(
            priority?.toString().orEmpty(),
            modifier = Modifier
                .widthIn(min = 24.dp)
                .padding(top = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
        )
        // The middle column takes the remaining width, so the policy label stays at the row's end.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight with fill = false lets long rule text shrink to make room for the source
                // tag. Short text does not stretch, so the tag sits right after it instead of at
                // the far edge.
                Text(
                    when (val t = ruleText(rule)) {
                        // The catch-all rule has no text of its own and shows a localised label
                        // instead.
                        RuleText.EverythingElse -> stringResource(R.string.rules_everything_else)
                        is RuleText.Text -> t.text
                    },
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    // A dropped rule is marked as removed with a strike-through.
                    textDecoration = if (dropped) TextDecoration.LineThrough else null,
                )
                // A rule with no source tag gets no chip. Known tags are localised by sourceLabel.
                ruleSourceTag(rule)?.let { Tag(sourceLabel(it), MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // The subtitle sits above the error line when both are shown.
            if (subtitle != null) Text(subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = if (dropped) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
            )
            // Only rules that carry an error get this line, drawn in the bad tone and prefixed
            // with the localised label.
            rule.error?.let { Text("${stringResource(R.string.rules_unreadable)}: $it", style = MaterialTheme.typography.bodySmall, color = t.bad) }
        }
        // The policy is shown as given, on a single line.
        Text(rule.policy, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

/** Localised label for a rule's source tag. */
@Composable
private fun sourceLabel(s: String): String = when (s) {
    "device" -> stringResource(R.string.rules_src_device)
    "app" -> stringResource(R.string.rules_src_app)
    "list" -> stringResource(R.string.rules_src_list)
    "site" -> stringResource(R.string.rules_src_site)
    "category" -> stringResource(R.string.rules_src_category)
    "browser" -> stringResource(R.string.rules_src_browser)
    else -> s // unknown source → show it as is
}

/** The installed modules, loaded once from [state]; tapping one opens its detail page. */
@Composable
fun ModulesScreen(state: AppState, onBack: () -> Unit) {
    // null means loading. After the load, a null from state.modules() becomes an empty list, which
    // shows the empty hints.
    var list by remember { mutableStateOf<List<Module>?>(null) }
    // Only the name is saved, so it survives recreation without saving a Module. The live object
    // is looked up from the list on each composition.
    var openName by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { list = state.modules() ?: emptyList() }
    // The open module's live object (by name), so its detail reflects any refresh.
    val open = openName?.let { n -> list?.firstOrNull { it.name == n } }
    // This handler is on only while a detail page is open, so back closes the detail instead of
    // leaving the screen. If the open name is no longer in the list, open is null and the list
    // shows again.
    BackHandler(open != null) { openName = null }
    // Returning early replaces the whole list with the detail page.
    if (open != null) { ModuleScreen(open, onBack = { openName = null }); return }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { ModulesHeader(onBack) }
        val l = list
        when {
            l == null -> item { ModulesLoading() }
            // An empty list shows two hints and no footer.
            l.isEmpty() -> { item { ModulesEmpty() }; item { ModulesHint() } }
            else -> {
                // Keying rows by name keeps each row's item state with its module when the list
                // changes.
                items(l, key = { it.name }) { m ->
                    ModuleRow(m, onOpen = { openName = m.name })
                }
                item { ModulesFooter() }
            }
        }
    }
}

@Composable private fun ModulesHeader(onBack: () -> Unit) = PageTitle(stringResource(R.string.mod_title), onBack)
@Composable private fun ModulesLoading() = Loading()
@Composable private fun ModulesEmpty() = Hint(stringResource(R.string.mod_none))
@Composable private fun ModulesHint() = Hint(stringResource(R.string.mod_hint))
@Composable private fun ModulesFooter() = Hint(stringResource(R.string.read_only_here))
/**
 * The detail page's title is the module's own name.
 */
@Composable private fun ModuleHeader(m: Module, onBack: () -> Unit) = PageTitle(m.name, onBack)

/** Where a module's rules go; a module that is off never runs. */
@Composable
private fun ModuleHints(m: Module) =
    Hint(if (m.enabled) stringResource(R.string.mod_via, viaText(m.via)) else stringResource(R.string.mod_never_run))

/** One module row; the whole row opens the module's detail page. */
@Composable
internal fun ModuleRow(m: Module, onOpen: () -> Unit) {
    // LocalTones supplies the warn tone for the update chip and the bad tone for the last error.
    val t = LocalTones.current
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(m.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The update chip, when present, comes before the on/off chip, which is always shown.
            if (m.hasUpdate) Tag(stringResource(R.string.mod_update_available), t.warn)
            Tag(stringResource(if (m.enabled) R.string.module_on else R.string.module_off),
                if (m.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        m.description?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        // The second line joins the formatted counts with the source. A module that is not remote
        // shows the localised pasted label instead of its source.
        Text("${counts(m)} · ${if (m.remote) m.source else stringResource(R.string.mod_pasted)}",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The last error, if any, is shown in the bad tone and cut to two lines.
        m.lastError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = t.bad, maxLines = 2) }
    }
}

/** Read-only detail page of one module: its rules, the rules left out (dimmed), and what was skipped. */
@Composable
private fun ModuleScreen(m: Module, onBack: () -> Unit) {
    // These strings are resolved here because the LazyColumn builder is not composable and cannot
    // call stringResource. The lines helper therefore takes plain strings.
    val rulesTitle = stringResource(R.string.mod_show_rules, m.name)
    val leftOutTitle = pluralLeftOut(m.leftOut.size)
    val skippedTitle = stringResource(R.string.mod_skipped)
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { ModuleHeader(m, onBack) }
        item { ModuleHints(m) }
        lines(rulesTitle, m.rules, dim = false)
        // The module's own rules section is always drawn, even when empty. The left-out section
        // appears only when it has rows.
        if (m.leftOut.isNotEmpty()) lines(leftOutTitle, m.leftOut, dim = true)
        // What the parser skipped, localised by its code.
        if (m.skipped.isNotEmpty()) { item { SectionTitle(skippedTitle) }
            // Skipped entries are not keyed, so they are tracked by position.
            items(m.skipped) { skip ->
                Text(skipText(skip), modifier = Modifier.padding(horizontal = 20.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } }
    }
}

/**
 * Adds a section title item and then one monospace item per row. dim switches the text from
 * onSurface to the softer onSurfaceVariant.
 */
private fun LazyListScope.lines(title: String, rows: List<String>, dim: Boolean) {
    item { SectionTitle(title) }
    items(rows) { row ->
        Text(row, modifier = Modifier.padding(horizontal = 20.dp, vertical = 3.dp),
            style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace,
            color = if (dim) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * n is passed both to choose the plural form and as the format argument; for example, 3 picks the
 * form for 3 and fills the number with 3.
 */
@Composable private fun pluralLeftOut(n: Int): String = pluralStringResource(R.plurals.mod_left_out, n, n)

/**
 * Shared section heading with extra top padding that separates it from the rows above.
 */
@Composable internal fun SectionTitle(text: String) {
    Text(text, modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 6.dp),
        style = MaterialTheme.typography.titleSmall)
}

/** Localised label for a "via" target; a `node:` target shows the node's name. */
@Composable
internal fun viaText(via: String): String = when (via) {
    "proxy" -> stringResource(R.string.mod_via_proxy)
    "auto" -> stringResource(R.string.mod_via_auto)
    "direct" -> stringResource(R.string.mod_via_direct)
    else -> via.removePrefix("node:")
}

/** The module's rule/host/DNS counts, formatted with the localised pattern; plain numbers if the pattern fails. */
@Composable
internal fun counts(m: Module): String {
    // The counts pattern is a localised ICU message with named arguments rules, hosts and dns.
    val pattern = stringResource(R.string.mod_counts)
    // Formatting uses the first, primary locale of the current configuration.
    val locale = LocalConfiguration.current.locales[0]
    // The result is cached and formatted again only when the pattern, locale, rule count, hosts or
    // DNS policy changes.
    return remember(pattern, locale, m.rules.size, m.hosts, m.dnsPolicy) {
        // ICU MessageFormat throws on a malformed pattern. In that case the three values are
        // joined with " · ", for example 12 rules and 3 hosts give "12 · 3 · " followed by the DNS
        // policy.
        runCatching {
            MessageFormat(pattern, locale).format(
                mapOf("rules" to m.rules.size, "hosts" to m.hosts, "dns" to m.dnsPolicy)
            )
        }.getOrElse { "${m.rules.size} · ${m.hosts} · ${m.dnsPolicy}" }
    }
}

/** Where a skip happened and why, localised by the skip's code. */
@Composable
internal fun skipText(skip: ModuleSkip): String {
    val where = when {
        // The line number is passed as a string rather than a number.
        skip.line > 0 -> stringResource(R.string.mod_skip_line, skip.section, skip.line.toString())
        skip.lines > 0 -> pluralStringResource(R.plurals.mod_skip_lines, skip.lines, skip.lines, skip.section)
        else -> "[${skip.section}]"
    }
    // A missing key becomes an empty string, so reasons whose pattern takes a key still get an
    // argument.
    val key = skip.key ?: ""
    // Known codes map to localised reasons. Any other code falls back to the skip's own reason
    // text and then to the raw code.
    val reason = when (skip.code) {
        "mitm" -> stringResource(R.string.mod_reason_mitm)
        "script" -> stringResource(R.string.mod_reason_script)
        "rewrite" -> stringResource(R.string.mod_reason_rewrite)
        "panel" -> stringResource(R.string.mod_reason_panel)
        "proxy" -> stringResource(R.string.mod_reason_proxy)
        "proxy_group" -> stringResource(R.string.mod_reason_proxy_group)
        "section" -> stringResource(R.string.mod_reason_section)
        "general_dns" -> stringResource(R.string.mod_reason_general_dns, key)
        "general" -> stringResource(R.string.mod_reason_general, key)
        "needs_mitm" -> stringResource(R.string.mod_reason_needs_mitm)
        "remote_list" -> stringResource(R.string.mod_reason_remote_list)
        "invalid_rule" -> stringResource(R.string.mod_reason_invalid_rule)
        "final" -> stringResource(R.string.mod_reason_final)
        "host_value" -> stringResource(R.string.mod_reason_host_value)
        "host_mapping" -> stringResource(R.string.mod_reason_host_mapping, key)
        "dns_server" -> stringResource(R.string.mod_reason_dns_server, key)
        else -> skip.reason ?: skip.code
    }
    // The result reads as location, colon, reason; for example, a section-only skip gives the
    // bracketed section, a colon and its reason.
    return "$where: $reason"
}
