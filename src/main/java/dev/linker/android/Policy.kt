/*
 * Turns group, switch and score data into what the screen shows: the group kind, the
 * current-member text, why a member or switch is down, the scoreboard state and the filtered,
 * sorted member list. Down and switch reasons are parsed by matching the fixed wording in the
 * regexes below, so a change to that wording falls through to the generic Other or Down cases.
 * Every function depends only on its arguments.
 */
package dev.linker.android

import kotlin.math.roundToInt

/**
 * Anchored at both ends. DOT_MATCHES_ALL lets the captured detail span several lines.
 */
private val checkFailed = Regex("""^health check failed: (.*)$""", RegexOption.DOT_MATCHES_ALL)
/**
 * Group 1 is the failure count and group 2 the detail.
 */
private val failuresInARow = Regex("""^(\d+) connection failures in a row: (.*)$""", RegexOption.DOT_MATCHES_ALL)
/**
 * Not anchored, so it matches anywhere inside a longer switch reason.
 */
private val switchFailures = Regex("""is down \((\d+) connection failures in a row\)""")

/** The group kind to show; anything that is not an automatic kind reads as "select". */
fun groupKind(type: String): String =
    if (type !in listOf("url-test", "fallback", "load-balance", "smart")) "select" else type

/** The selected member, followed by the member actually in use when that differs. Null for
 *  load-balance groups and when nothing is selected. */
fun currentText(g: Group): String? {
    // Example: selected "A" while now is "B" gives "A → B". A now that is null, empty or equal to
    // selected gives just "A".
    if (g.type == "load-balance" || g.selected.isEmpty()) return null
    val now = g.now
    return if (!now.isNullOrEmpty() && now != g.selected) "${g.selected} \u2192 $now" else g.selected
}

/** True when a fallback group is using a member other than its first one. */
fun onBackup(g: Group): Boolean =
    g.type == "fallback" && g.members.isNotEmpty() && g.selected.isNotEmpty() && g.selected != g.members[0]

/**
 * The fallback members skipped over before the one in use.
 *
 * A fallback group walks the list in order and stops at the first one that is up, so everything
 * ahead of the selected member was passed over.
 */
fun skippedMembers(g: Group): List<String> = g.members.takeWhile { it != g.selected }

/** Why a group treats its member as down; [DownReason.Unknown] when no reason is given. */
fun downReason(r: String?): DownReason = when {
    // Both null and empty land here. After this check r is smart-cast to non-null for the patterns
    // below.
    r.isNullOrEmpty() -> DownReason.Unknown
    // "health check failed: {detail}"
    checkFailed.find(r) != null -> DownReason.Check(checkFailed.find(r)!!.groupValues[1])
    // "{n} connection failures in a row: {detail}"
    failuresInARow.find(r) != null -> {
        val m = failuresInARow.find(r)!!
        DownReason.Failures(m.groupValues[1].toInt(), m.groupValues[2])
    }
    else -> DownReason.Other(r)
}

/** The reason a switch row carries. A switch that is not a failover is a move to a better node;
 *  a failover whose reason is not recognised counts as down. */
fun switchWhy(sw: GroupSwitch): SwitchWhy = when {
    // A non-failover switch is always Better, whatever its reason says.
    !sw.failover -> SwitchWhy.Better
    // "... is down ({n} connection failures in a row)"
    switchFailures.find(sw.reason) != null ->
        SwitchWhy.DownFailures(switchFailures.find(sw.reason)!!.groupValues[1].toInt())
    // This is checked after the failure-count pattern, so a reason that carries a count is
    // reported as DownFailures.
    sw.reason.contains("is down (health check failed)") -> SwitchWhy.DownCheck
    else -> SwitchWhy.Down
}

/** How a member reads on the scoreboard. Order matters: a node that is down reads as down before
 *  anything else. */
fun scoreState(sc: MemberScore): ScoreState = when {
    // A down member whose downReason is neither "failures" nor "check" reads as plain Down. Few
    // applies only to members that are up.
    sc.down && sc.downReason == "failures" -> ScoreState.DownFailures(sc.failures)
    sc.down && sc.downReason == "check" -> ScoreState.DownCheck
    sc.down -> ScoreState.Down
    sc.few -> ScoreState.Few
    else -> ScoreState.Rate(ratePercent(sc))
}

/** The success rate as a whole percent. */
fun ratePercent(sc: MemberScore): Int = (sc.successRate * 100).roundToInt()

/** True while a member has never been measured. */
fun untested(sc: MemberScore?): Boolean = sc == null || sc.samples == 0

/** Members filtered by `query` (case-insensitive), optionally sorted by latency. */
fun shownMembers(g: Group, query: String, byLatency: Boolean, delays: Map<String, Delay>): List<String> {
    // A blank or whitespace-only query keeps every member.
    val q = query.trim().lowercase()
    val base = if (q.isEmpty()) g.members else g.members.filter { it.lowercase().contains(q) }
    if (!byLatency) return base
    fun rank(m: String): Long {
        val dd = delays[m] ?: return 1_000_000_000L  // unmeasured sorts after measured, before broken
        if (dd.error != null) return 10_000_000_000L  // broken sorts last
        // A measured entry with a null ms ranks the same as an unmeasured one. Example: a=120 ms,
        // c unmeasured and b with an error sort as a, c, b.
        return dd.ms?.toLong() ?: 1_000_000_000L
    }
    return base.sortedBy { rank(it) }
}

// The groups other than the main one, in status order.
fun otherGroups(status: Status): List<Group> {
    // Groups are dropped by name, so every group sharing the main group's name is removed.
    val main = status.mainGroup?.name
    return status.groups.filter { it.name != main }
}
