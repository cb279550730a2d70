/*
 * Filters, sorts and groups catalogue lines without knowing the line type, reading every field
 * through the `info` accessor. arrangeLines first normalises the region and source picks with
 * activeFilter. It can then order lines with speedRank before building LineSection groups.
 * regionChips works apart from it, choosing which region facets the picker shows. Nothing is
 * shared between calls, so each result follows only from its arguments.
 */
package dev.linker.android

import kotlin.comparisons.compareBy

const val ALL = "all"

// Source of lines added by hand rather than by a subscription.
const val MANUAL_SOURCE = "manual"

// The shown value for a line whose place is unknown. It groups like any other
// place and sorts after every known one.
const val UNKNOWN_REGION = "?"

// Arranges the line set as the catalogue screen presents it: first filter
// (free-text `query` against the searchable text; an exact `region` or
// `source` match, unless those are `all` or the stored value left the live
// list, in which case they read as `all`), then sort by `speedRank` when
// `bySpeed`, then partition per `grouping`.
fun <T> arrangeLines(
    all: List<T>,
    info: (T) -> LineInfo,
    query: String,
    region: String,
    source: String,
    grouping: LineGrouping,
    bySpeed: Boolean,
    delays: Map<String, Delay>,
): List<LineSection<T>> {
    // The query is trimmed and lowercased, but `text` is matched as given, so an all-blank query
    // matches every line.
    val q = query.trim().lowercase()
    // Stale picks fall back here: region "EU" when no line still has region "EU" gives `all`, so
    // no line is dropped by region.
    val activeRegion = activeFilter(region, all.map { info(it).region })
    val activeSource = activeFilter(source, all.map { info(it).source })

    var filtered = all.filter { line ->
        val i = info(line)
        (q.isEmpty() || i.text.contains(q)) &&
            (activeRegion == ALL || i.region == activeRegion) &&
            (activeSource == ALL || i.source == activeSource)
    }

    if (bySpeed) {
        // sortedBy is stable, so lines with equal rank (for example, all untried lines) keep their
        // filtered order.
        filtered = filtered.sortedBy { speedRank(delays[info(it).name]) }
    }

    return when (grouping) {
        // With no grouping, there is a single untitled section, and no section at all when nothing
        // matched.
        LineGrouping.None -> if (filtered.isEmpty()) emptyList() else listOf(LineSection("", filtered))
        // groupBy keeps first-seen key order and the sort is stable, so equal-sized places stay in
        // the order they first appear.
        LineGrouping.Place -> filtered
            .groupBy { info(it).region }
            .entries
            // `?` (unknown) sorts after every real place; among real places
            // the bigger group comes first.
            .sortedWith(
                compareBy<Map.Entry<String, List<T>>>(
                    { it.key == UNKNOWN_REGION },
                    { -it.value.size },
                ),
            )
            .map { LineSection(it.key, it.value) }
        LineGrouping.Subscription -> filtered
            .groupBy { info(it).source }
            // Hand-added lines come first; subscriptions follow by name.
            .entries
            .sortedWith(compareBy({ it.key != MANUAL_SOURCE }, { it.key }))
            .map { LineSection(it.key, it.value) }
    }
}

// The active value of a region/subscription filter: the stored value when the
// live list still contains it, otherwise `all` — a filter a renamed
// subscription or a removed line left pointing at nothing reads as no filter
// at all. One rule for both pickers.
fun activeFilter(value: String, present: List<String>): String =
    if (value == ALL || value !in present) ALL else value

// Speed sort key: measured lines ascending by delay; untried or in-flight
// lines after them; errored lines last.
fun speedRank(d: Delay?): Long = when {
    // Untried lines share this rank with measured lines that have no `ms`. Example: 120 ms gives
    // 120, no entry gives 1e9, and an error gives 1e10.
    d == null -> 1_000_000_000L
    d.error != null -> 10_000_000_000L
    else -> (d.ms?.toLong()) ?: 1_000_000_000L
}

// The region facets to show: the `top` most popular, folded only when there
// are more than fit (the `?` entry sorts last). A selection beyond the `top`
// stays visible — a fold must never hide the chip that is currently filtering
// the list. Returns the chips and how many more live behind the fold.
fun regionChips(counts: Map<String, Int>, chosen: String, top: Int = 5): Pair<List<String>, Int> {
    // Regions are ordered by count, highest first, with `?` last whatever its count.
    val all = counts.entries.sortedWith(compareBy({ it.key == UNKNOWN_REGION }, { -it.value })).map { it.key }
    if (all.size <= top) return all to 0
    val shown = all.take(top).toMutableList()
    // Example: with 7 regions, top 5 and the 7th chosen, 6 chips show and the second value is 1.
    if (chosen != ALL && all.contains(chosen) && !shown.contains(chosen)) shown.add(chosen)
    return shown to (all.size - shown.size)
}
