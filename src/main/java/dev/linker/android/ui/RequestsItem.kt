/*
 * Renders the header item of a lazy requests list: a title and subtitle, a filter button, an
 * optional "Activate all" action, a segmented filter row and a search field. The caller owns all
 * state as MutableState holders, and this composable only reads and writes them. Tapping the
 * filter button sets searching, which shows the search field, and clearing the field resets both
 * query and searching. Bulk activation runs activateRequests on the supplied coroutine scope, so
 * it never blocks composition.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.linker.android.AppState
import dev.linker.android.R
import dev.linker.android.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.RequestsItem(
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    scope: CoroutineScope,
    appState: AppState,
    list: MutableState<List<Request>?>,
    filter: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title column take the leftover width, which keeps the buttons at
            // the right edge of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(
                        R.string.nav_requests,
                    ), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge
                )
                Text(
                    stringResource(R.string.req_subtitle),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            SearchButton(stringResource(R.string.req_filter)) { searching.value = true }
            // Only offered while at least one request is active
            if ((list.value ?: emptyList()).any { it.active }) {
                // A null list counts as empty, so no button shows before requests load. The
                // trailing lambda only calls the function that activateRequests passes to it.
                TextButton(
                    onClick = { scope.launch { activateRequests(appState) { it() } } },
                    content = { Text("Activate all") })
            }
        }
        // FilterSegments writes the chosen segment into filter, and this item only passes the
        // holder along.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
            content = {
                FilterSegments(
                    filter = filter
                )
            })
        // The field stays visible while query is non-empty even after searching turns false, so
        // filter text that is in effect is never hidden.
        if (searching.value || query.value.isNotEmpty()) {
            SearchField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = stringResource(R.string.req_filter),
            ) {
                // The query must be emptied as well, because with a non-empty query the condition
                // above would keep the field shown.
                query.value = ""
                searching.value = false
            }
        }
    }

}
