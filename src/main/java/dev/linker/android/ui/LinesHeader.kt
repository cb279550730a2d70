/*
 * Draws the header of the lines list as one lazy-list item: the title, test and locate actions, a
 * search toggle, the filter menu, an optional search field and a row of region chips. Values such
 * as shown, chips, hidden and regionOn are snapshots computed by the caller. The MutableState
 * fields are read live and are the only thing this code writes to. The owning screen then
 * recomputes the snapshots and rebuilds this content. Test requests leave only through onTest, as
 * a list of line names.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.linker.android.ALL
import dev.linker.android.LineGrouping
import dev.linker.android.R
import dev.linker.android.Status

// The lines header (the top bar and the region chip row)
internal class LinesHeader(
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val regionCounts: Map<String, Int>,
    private val all: List<LineRow>,
    private val chips: List<String>,
    private val regionOn: String,
    private val region: MutableState<String>,
    private val hidden: Int,
    private val moreRegions: MutableState<Boolean>,
    private val shown: List<LineRow>,
    private val testing: Boolean,
    private val onTest: (List<String>) -> Unit,
    private val exit: String?,
    private val status: Status,
    private val source: MutableState<String>,
    private val sourceOptions: List<Triple<String, String, Int>>,
    private val sourceOn: String,
    private val bySpeed: Boolean,
    private val sort: MutableState<String>,
    private val view: MutableState<String>,
    private val locate: MutableState<Boolean>, // setting it to true asks for locating
    private val grouping: MutableState<String>,
) {
    /**
     * Declared as an extension invoke on LazyItemScope, so an instance can be called like a
     * composable from inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The header row, the optional search field and the region row stack here with 12 dp
        // between them.
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the title column the space left over by the fixed-size actions,
                // which pushes the actions to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.nav_lines),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        stringResource(R.string.lines_subtitle),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Tests the visible lines; while the list is filtered, the label counts them
                IconAction(
                    if (shown.size < all.size) pluralStringResource(R.plurals.loc_test_n, shown.size, shown.size)
                    else stringResource(R.string.lines_test),
                    enabled = !testing && shown.isNotEmpty(),
                    onClick = { onTest(shown.map { it.name }) },
                ) {
                    // The label counts the filtered lines. With 12 of 40 lines visible it uses the
                    // plural form with 12; with all 40 visible it uses the plain test label. The
                    // button is disabled while a test runs or when shown is empty.
                    TestActionIcon(testing, shown, all)
                }
                // Locates the current exit line; when it is not in the visible list, search and filters
                // are cleared first
                if (exit != null) {
                    // Rendered only when an exit line name exists; the label passes that name
                    // through status.label.
                    IconAction(
                        stringResource(R.string.loc_locate_current, status.label(exit)),
                        onClick = {
                            if (shown.any { it.name == exit }) {
                                // Setting locate to true is the request itself; nothing in this
                                // code sets it back to false.
                                locate.value = true
                            } else {
                                // When the exit line is filtered out, the query, search mode,
                                // region and source are reset to their defaults so the line is
                                // back in the list before the locate request is handled. Grouping,
                                // sort and view are left as they are.
                                query.value = ""
                                searching.value = false
                                region.value = ALL
                                source.value = ALL
                                // locate is written in the same click handler as the resets, so
                                // all of these writes are in place together by the next
                                // recomposition.
                                locate.value = true
                            }
                        },
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_locate), null,
                            Modifier.size(20.dp),
                        )
                    }
                }
                // Only turns search mode on; any existing query is kept.
                SearchButton(stringResource(R.string.lines_search)) { searching.value = true }
                // listOfNotNull lets the source section drop out when it is null. A grouping
                // choice is checked by parsing grouping.value with LineGrouping.of, and selecting
                // one writes back value.key. The list view is checked for any value other than
                // "cards". The trailing flag is true only while a specific subscription is
                // selected.
                FilterMenu(
                    listOfNotNull(
                        // Source filter: the whole section is left out when there is only one subscription
                        if (sourceOptions.size > 1) {
                            // Each option triple becomes a choice labelled with its name and
                            // count. For example, ("a1", "Home", 18) appears as "Home 18" and is
                            // checked when sourceOn is "a1".
                            MenuSection(
                                stringResource(R.string.loc_filter_source),
                                listOf(
                                    MenuChoice(stringResource(R.string.all), sourceOn == ALL) { source.value = ALL },
                                ) + sourceOptions.map { (id, name, n) ->
                                    MenuChoice("$name $n", sourceOn == id) { source.value = id }
                                },
                            )
                        } else null,
                        // Grouping: by place / by subscription / none
                        MenuSection(
                            stringResource(R.string.loc_group),
                            listOf(
                                LineGrouping.Place to R.string.loc_by_place,
                                LineGrouping.Subscription to R.string.loc_by_sub,
                                LineGrouping.None to R.string.loc_no_group,
                            ).map { (value, label) ->
                                MenuChoice(
                                    stringResource(label),
                                    LineGrouping.of(grouping.value) == value,
                                ) { grouping.value = value.key }
                            },
                        ),
                        // Sort: default / by speed
                        MenuSection(
                            stringResource(R.string.sort),
                            listOf(
                                MenuChoice(stringResource(R.string.lines_sort_default), !bySpeed) { sort.value = "default" },
                                MenuChoice(stringResource(R.string.lines_sort_speed), bySpeed) { sort.value = "speed" },
                            ),
                        ),
                        MenuSection(
                            stringResource(R.string.loc_view),
                            listOf(
                                MenuChoice(stringResource(R.string.loc_view_list), view.value != "cards") { view.value = "list" },
                                MenuChoice(stringResource(R.string.loc_view_cards), view.value == "cards") { view.value = "cards" },
                            ),
                        ),
                    ),
                    sourceOn != ALL,
                )
            }

            // The field stays visible while the query is non-empty, even after searching turns
            // false, so an active text filter stays on screen.
            if (searching.value || query.value.isNotEmpty()) {
                // Each edit writes straight into query; the last argument is the clear action.
                SearchField(
                    query.value,
                    { query.value = it },
                    stringResource(R.string.lines_search),
                    {
                        // Both states must be cleared to hide the field, because the condition
                        // above keeps it open while either one is set.
                        query.value = ""
                        searching.value = false
                    },
                )
            }

            // Region chips: one region has nothing to filter, so the row is left out, as the source
            // filter is; the rest fold behind "More"
            if (regionCounts.size > 1) {
            // Region -> display name
            val regionLabels = all.associate { it.region to it.regionLabel }
            // With "More" open every region is listed (by count, descending), otherwise only the chips
            val regions = if (moreRegions.value) regionCounts.keys.sortedWith(RegionCountDescending(regionCounts)) else chips
            // When expanded, regions lists every key sorted by count in descending order: counts
            // {us:5, jp:9, sg:2} give jp, us, sg. Otherwise regions is the caller's chips.
            // regionLabels keeps the label of the last row seen for each region.
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The all chip is separate from regions and is always the first item.
                item { AllRegionChip(regionOn, region) }
                // Region names serve as item keys, so regions must not repeat a name, since
                // LazyRow rejects duplicate keys.
                items(regions.size, key = { regions[it] }) { i ->
                    RegionChipItem(regions, regionOn, region, regionLabels, regionCounts)(this, i)
                }
                // The more chip also stays while the row is expanded, even when hidden is zero, so
                // the user can collapse it again.
                if (hidden > 0 || moreRegions.value) {
                    // The chip receives the expand state and the hidden count.
                    item { FilterChipSlot(moreRegions, hidden)(this) }
                }
            }
            }
        }
    }
}

/** The test action's icon: a spinner while a test runs, tinted while only the filtered lines are tested. */
@Composable
private fun TestActionIcon(testing: Boolean, shown: List<LineRow>, all: List<LineRow>) {
    if (testing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Icon(Icons.Filled.Speed, null, tint = if (shown.size < all.size) MaterialTheme.colorScheme.primary else LocalContentColor.current)
}

/** The first region chip: every region. */
@Composable
private fun AllRegionChip(regionOn: String, region: MutableState<String>) {
    FilterChip(selected = regionOn == ALL, onClick = { region.value = ALL }, label = { Text(stringResource(R.string.all)) })
}
