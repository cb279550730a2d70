/*
 * Renders the group screen's header row: back, the group's name, search, the sort menu and the
 * test button. Search mode and sort mode live in GroupScreen's MutableState holders, which this
 * header changes only through onSearch and onSort.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.linker.android.Group
import dev.linker.android.R

/** The group page's header: back, name, search, sort menu (default / latency) and test. */
@Composable
internal fun PolicyGroupHeader(
    name: String,
    group: Group?,
    testing: Boolean,
    byLatency: Boolean,
    onSort: (Boolean) -> Unit,
    onSearch: () -> Unit,
    onBack: () -> Unit,
    onTest: (String) -> Unit,
) {
    // Row layout: back button, title, search, sort menu and test button
    Row(Modifier.padding(start = 4.dp, top = 8.dp, end = 20.dp), Arrangement.Start, Alignment.CenterVertically) {
        // The back button calls onBack directly.
        IconButton(onBack) { BackIcon() }
        // A weight of 1 gives the title all the width the other children leave, so a long name
        // is cut to one line with an ellipsis instead of pushing the buttons off the row.
        Text(name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleLarge)
        // The group name fills the placeholder in the search label's string resource.
        SearchButton(stringResource(R.string.pol_search_group, name), onSearch)
        // The two sort choices read the same flag with opposite sense, so exactly one is
        // marked: byLatency true marks the latency choice, and false marks the default.
        val defaultChoice = MenuChoice(stringResource(R.string.lines_sort_default), !byLatency) { onSort(false) }
        val latencyChoice = MenuChoice(stringResource(R.string.pol_sort), byLatency) { onSort(true) }
        val choices = listOf(defaultChoice, latencyChoice)
        // Both choices go into a single section headed by the sort title.
        FilterMenu(listOf(MenuSection(stringResource(R.string.sort), choices)), false)
        // The button is enabled only when no test is running and the group exists with at
        // least one member; a null group or one with zero members leaves it disabled.
        OutlinedButton({ onTest(name) }, enabled = !testing && group != null && !group.members.isEmpty()) {
            // While testing, a 16dp spinner with a 2dp stroke replaces the label.
            if (testing) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.pol_test))
            }
        }
    }
}
