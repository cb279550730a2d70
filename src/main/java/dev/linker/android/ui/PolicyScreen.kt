/*
 * Renders the policy-group parts of the UI with Jetpack Compose: a section of group rows added to
 * a lazy list, and a full page for one group with a header, an optional search box, a summary
 * card, member rows and a score-detail dialog. The data arrives as a Status snapshot plus delay
 * and node-kind maps. Helpers such as otherGroups, shownMembers, scoreState, switchWhy and
 * downReason classify that data, and the composables here turn each classification into localized
 * text. GroupScreen keeps its UI state in rememberSaveable slots keyed by group name. Tapping a
 * member of a select group switches to it through onSelect; in other groups it opens the score
 * dialog.
 */
package dev.linker.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.linker.android.Delay
import dev.linker.android.DownReason
import dev.linker.android.Group
import dev.linker.android.GroupSwitch
import dev.linker.android.MemberScore
import dev.linker.android.ScoreState
import dev.linker.android.Status
import dev.linker.android.SwitchWhy
import dev.linker.android.R
import dev.linker.android.currentText
import dev.linker.android.downReason
import dev.linker.android.groupKind
import dev.linker.android.onBackup
import dev.linker.android.otherGroups
import dev.linker.android.ratePercent
import dev.linker.android.scoreState
import dev.linker.android.shownMembers
import dev.linker.android.skippedMembers
import dev.linker.android.switchWhy
import dev.linker.android.untested
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The "Policy groups" section — one row per other group, each summarized and tapped through to
 * its own page.
 */
fun LazyListScope.policyGroupItems(status: Status, onOpen: (String) -> Unit) {
    // With no groups the function emits nothing, so the section header never shows on its own.
    val groups = otherGroups(status)
    if (groups.isEmpty()) return
    item(key = "pol:header") { SectionLabel(stringResource(R.string.pol_section_policy)) }
    // LazyColumn keys must be unique, so this relies on group names being distinct within
    // otherGroups().
    items(groups.size, LazyItemKey({ "pol:${(it as Group).name}" }, groups), LazyContentType(PolicyGroupsNullContentType, groups)) { i ->
        val g = groups[i]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = OpenGroupAction(onOpen, g))
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes all the width the trailing chevron leaves free.
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the name carries a weight, so a long name is ellipsized while the kind
                    // tag keeps its full width.
                    Text(g.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Tag(kindText(g), MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // currentText() can be null, and then the row has just the name line.
                currentText(g)?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Text("›", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Kind label for a group type; load-balance also names its round-robin/consistent-hashing strategy. */
@Composable
private fun kindText(g: Group): String {
    // Any kind groupKind returns other than the four listed falls through to the select label, so
    // an unrecognised type reads as a select group.
    val k = stringResource(
        when (groupKind(g.type)) {
            "url-test" -> R.string.group_url_test
            "smart" -> R.string.group_smart
            "fallback" -> R.string.group_fallback
            "load-balance" -> R.string.group_load_balance
            else -> R.string.group_select
        },
    )
    // This tests the raw type, not groupKind's result. For example, type "load-balance" with
    // strategy "consistent-hashing" yields the load-balance label, a dot, then the
    // consistent-hashing label. Any other strategy, including null, is worded as round robin.
    if (g.type != "load-balance") return k
    val strat = stringResource(
        if (g.strategy == "consistent-hashing") R.string.group_consistent_hashing
        else R.string.group_round_robin,
    )
    return "$k · $strat"
}

/**
 * The dedicated page for one policy group. Shows its summary and the member list to switch
 * between, with an optional search filter.
 */
@Composable
fun GroupScreen(
    policy: String,
    status: Status?,
    delays: Map<String, Delay>,
    kinds: Map<String, String>,
    testing: Boolean,
    busy: Boolean,
    onBack: () -> Unit,
    onSelect: (String, String) -> Unit,
    onTest: (String) -> Unit,
) {
    // While this page is composed, the system back gesture is routed to the same onBack the
    // header's back action uses.
    BackHandler(onBack = onBack)
    // Keyed by group name so the state resets for another group.
    val query = rememberSaveable(policy) { mutableStateOf("") }
    // The flag goes both to the header, which toggles it, and to shownMembers, which sorts the
    // list with it.
    val byLatency = rememberSaveable(policy) { mutableStateOf(false) }
    // Only the header opens the search box. The search box's close button is what closes it.
    val searching = rememberSaveable(policy) { mutableStateOf(false) }
    // Score-detail text shown in the dialog (null = closed).
    val detail = rememberSaveable(policy) { mutableStateOf<String?>(null) }
    // The group is looked up again on every recomposition, so it is null both before any status
    // arrives and after the group disappears from the status.
    val group = status?.groups?.find { it.name == policy }
    LazyColumn(
        contentPadding = PaddingValues(bottom = 24.dp),
        content = GroupScreenListContent(group, delays, onBack, policy, searching, byLatency, onTest, testing, query, kinds, busy, onSelect, detail),
    )
    // Because detail is saveable, an open dialog survives configuration changes. Both the OK
    // button and an outside dismissal reset it to null.
    detail.value?.let { text ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton(onClick = { detail.value = null }) { Text("OK") } },
            text = { Text(text) },
        )
    }
}

/** The group page's list: header, search box, summary card, the members caption and the member rows. */
internal fun LazyListScope.groupScreenListContent(
    group: Group?,
    delays: Map<String, Delay>,
    onBack: () -> Unit,
    name: String,
    searching: MutableState<Boolean>,
    byLatency: MutableState<Boolean>,
    onTest: (String) -> Unit,
    testing: Boolean,
    query: MutableState<String>,
    nodeKinds: Map<String, String>,
    busy: Boolean,
    onSelect: (String, String) -> Unit,
    detail: MutableState<String?>,
) {
    item {
        PolicyGroupHeader(
            name,
            group,
            testing,
            byLatency.value,
            { byLatency.value = it },
            { searching.value = true },
            onBack,
            onTest,
        )
    }
    when {
        // return ends the list builder here, so no summary or member items are
        // added. The dialog still composes, because it lies outside the LazyColumn.
        group == null -> {
            item { Text(stringResource(R.string.lines_guided), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
            return
        }

        else -> {
            // The search box shows while search is on or a query is still set.
            if (searching.value || query.value.isNotEmpty()) item {
                GroupSearchField(query, name, searching)
            }
            item {
                GroupSummary(group)
            }
            // The visible members come from the query, the latency sort and the latest
            // delays together.
            val shown = shownMembers(group, query.value, byLatency.value, delays)
            // load-balance balances across all members, so it has no single current one.
            val current = if (group.type == "load-balance") null else group.selected
            item { GroupMembersHeader(group, shown) }
            // Each member name is prefixed with "m:" to form its key, so member names must
            // also be unique.
            val content = GroupItemContent(shown, group, current, nodeKinds, delays, busy, onSelect, detail)
            items(shown.size, ItemKeyAt({ "m:$it" }, shown), ItemContentTypeAt(GroupScreenNullContentType, shown)) { content(this, it) }
            // The hint appears when a non-blank query leaves no member to show.
            if (query.value.isNotBlank() && shown.isEmpty()) item {
                Text(stringResource(R.string.lines_no_match), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            }
        }
    }
}

/**
 * The summary card shows the member count and kind, the current member, an explanation when the
 * group runs on a backup, and the last switch with its reason.
 */
@Composable
internal fun Summary(group: Group) {
    // The tones come from a composition local and supply the warn and bad colours used below.
    val tones =
        LocalTones.current
    Card(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The plural form follows the member count: with 3 members this reads as the
            // three-member form, then a dot, then the kind text from kindText.
            Text("${pluralStringResource(R.plurals.pol_members, group.members.size, group.members.size)} · ${kindText(group)}", style = MaterialTheme.typography.bodyMedium)
            currentText(group)?.let {
                Text("${stringResource(R.string.lines_current)}: $it", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            }
            // On backup: which member is in use and why each skipped member was passed over.
            if (onBackup(group)) {
                // The warning line uses the warn tone so it stands out from the muted lines that
                // follow.
                Text(stringResource(R.string.pol_on_backup), color = tones.warn, style = MaterialTheme.typography.labelLarge)
                Text(stringResource(R.string.pol_backup_using, group.selected), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // group.unhealthy[m] is null for a member without an entry. downReason() is called
                // on that nullable value, and downText words whatever reason it returns.
                skippedMembers(group).forEach { m ->
                    Text(stringResource(R.string.pol_backup_why, m, downText(downReason(group.unhealthy[m]))), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Why the group last switched, if it did.
            group.lastSwitch?.let { sw ->
                Text(stringResource(R.string.pol_last_switch, shortTime(sw.at), sw.from, sw.to) + " · " + switchText(sw), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** One member row under the group page: name, tags, kind, score line and delay. */
@Composable
internal fun MemberRow(
    group: Group,
    member: String,
    current: Boolean,
    subtitle: String,
    delay: Delay?,
    enabled: Boolean,
    onSelect: (() -> Unit)?,
) {
    // Per-member score; absent when the group carries no scores.
    val sc = group.scores?.get(member)
    // The current member highlights the whole row.
    val container =
        if (current) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    // Without onSelect the row is not clickable at all. With enabled false, as while busy, the row
    // ignores taps but keeps its colour.
    val base = Modifier.fillMaxWidth()
    Surface(
        modifier = (
            if (onSelect != null) base.clickable(enabled = enabled, onClick = onSelect) else base
            ),
        color = container,
    ) {
        // The name column is weighted, so DelayText always sits at the right edge.
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        member,
                        fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    // The tag repeats the highlight in words, in the primary colour.
                    if (current) {
                        Tag(stringResource(R.string.lines_current), MaterialTheme.colorScheme.primary)
                    }
                    // The badge appears on every row of a scored group. A member absent from the
                    // scores map passes null, and ScoreBadge words that case.
                    if (group.scores != null) ScoreBadge(sc)
                }
                // The subtitle is drawn even when it is empty, so every row keeps the same layout.
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Rows without samples skip this line entirely.
                scoreLine(sc)?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
            DelayText(delay)
        }
    }
}

/** Badge next to a member's name: its score, or "untested", toned by the member's health. */
@Composable
private fun ScoreBadge(sc: MemberScore?) {
    // The tones supply the bad colour used for down members.
    val c =
        LocalTones.current
    val label =
        when {
            // The !! below holds only when untested(sc) is true for a null score, because every
            // other case reaches that branch.
            untested(sc) -> stringResource(R.string.pol_score_untested)
            else -> stringResource(R.string.pol_score, sc!!.score.toString())
        }
    val color =
        when {
            // The order of these branches decides the colour. A down member takes the bad tone
            // even if it also has few samples. Untested or few-sample members are muted, and
            // everything else uses primary.
            sc?.down == true -> c.bad
            untested(sc) || sc?.few == true -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> MaterialTheme.colorScheme.primary
        }
    Tag(label, color)
}

/** A small labeled chip — the "CURRENT" marker, the kind and the score badge. */
@Composable
fun Tag(
    text: String,
    color: Color,
) {
    // The chip fills with the same colour at 12% alpha, so the text colour drives both foreground
    // and background.
    Text(
        text,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

/** The member's live state in words, plus its latency when known. Null when there are no samples. */
@Composable
private fun scoreLine(sc: MemberScore?): String? {
    // No score, or zero samples, means no line at all, and the row shows just name and subtitle.
    if (sc == null || sc.samples == 0) return null
    val state = scoreState(sc)
    // This when must stay exhaustive over ScoreState. A new state needs its own wording here.
    val why: String =
        when (state) {
            is ScoreState.DownFailures -> pluralStringResource(R.plurals.pol_score_down_failures, state.n, state.n)
            ScoreState.DownCheck -> stringResource(R.string.pol_score_down_check)
            ScoreState.Down -> stringResource(R.string.pol_score_down)
            ScoreState.Few -> stringResource(R.string.pol_score_few)
            is ScoreState.Rate -> "${state.percent}%"
        }
    // listOfNotNull drops a missing latency. A rate of 92 with latency 140 joins as "92%" followed
    // by a dot and the latency_ms text for 140.
    return listOfNotNull(why, sc.latencyMs?.let { stringResource(R.string.latency_ms, it.toString()) })
        .joinToString(" · ")
}

/** The plain-language explanation behind a score; [scoreLine] is its short form. */
@Composable
internal fun scoreDetail(sc: MemberScore?): String {
    // This wording mirrors scoreLine's null case, so the dialog always has something to show.
    if (sc == null || sc.samples == 0) return stringResource(R.string.pol_score_detail_none)
    return listOfNotNull<String>(
        when {
            // Only the "failures" and "check" down reasons add an opening sentence. Any other
            // reason, or a member that is not down, adds nothing here.
            sc.down && sc.downReason == "failures" -> pluralStringResource(R.plurals.pol_detail_down_failures, sc.failures, sc.failures)
            sc.down && sc.downReason == "check" -> stringResource(R.string.pol_detail_down_check)
            else -> null
        },
        stringResource(R.string.pol_detail_score, sc.score.toString()),
        if (sc.few) {
            // With few samples a caveat replaces the rate, since ratePercent is only worded when
            // the sample count is judged sufficient.
            stringResource(R.string.pol_detail_few)
        } else {
            // The sentences are joined with single spaces, so together they read as one paragraph.
            stringResource(R.string.pol_detail_rate, ratePercent(sc).toString())
        },
        sc.latencyMs?.let { stringResource(R.string.pol_detail_ms, it.toString()) }
            ?: stringResource(R.string.pol_detail_no_ms),
    ).joinToString(" ")
}

/** Why a member is down, as words — for the backup lines in [Summary]. */
@Composable
private fun downText(r: DownReason): String =
    when (r) {
        is DownReason.Check -> stringResource(R.string.pol_down_check, r.err)
        is DownReason.Failures -> pluralStringResource(R.plurals.pol_down_failures, r.n, r.n, r.err)
        // Unknown reuses the backup-unknown wording, because this text only ever appears in the
        // backup lines.
        DownReason.Unknown -> stringResource(R.string.pol_backup_unknown)
        is DownReason.Other -> r.text
    }

/** Reads the ISO time as a short local time; the raw string passes through on parse failure. */
private fun shortTime(iso: String): String =
    runCatching {
        // Parsing requires an ISO time with an offset. The result is shifted to the device zone
        // and formatted in the locale's short time style. Any parse or format failure returns the
        // raw input unchanged.
        OffsetDateTime.parse(iso)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
    }.getOrDefault(iso)

/** The switch reason as words, composed with [shortTime] into one line in [Summary]. */
@Composable
private fun switchText(gs: GroupSwitch): String =
    when (val why = switchWhy(gs)) {
        // Better names the new member first and the old one second. Every down variant names only
        // the member that was left.
        SwitchWhy.Better -> stringResource(R.string.pol_switch_better, gs.to, gs.from)
        is SwitchWhy.DownFailures -> pluralStringResource(R.plurals.pol_switch_down_failures, why.n, why.n, gs.from)
        // DownCheck and Down take the same argument, so they differ only in their string resource.
        SwitchWhy.DownCheck -> stringResource(R.string.pol_switch_down_check, gs.from)
        SwitchWhy.Down -> stringResource(R.string.pol_switch_down, gs.from)
    }
