/*
 * Renders the header item of a lazy requests list: a title and subtitle, a filter button, an
 * optional "close all" action, a segmented filter row and a search field. The caller owns all
 * state and hands in each value with its setter, and this composable only reads and reports them.
 * Tapping the filter button sets searching, which shows the search field, and clearing the field
 * resets both query and searching. The bulk action runs closeAllRequests on the supplied coroutine
 * scope, so it never blocks composition.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
fun RequestsHeader(
    appState: AppState,
    scope: CoroutineScope,
    filter: String,
    onFilter: (String) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
    searching: Boolean,
    onSearching: (Boolean) -> Unit,
    onRequests: (List<Request>?) -> Unit,
    list: List<Request>?,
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
            SearchButton(stringResource(R.string.req_filter)) { onSearching(true) }
            // Only offered while at least one request is active
            if ((list ?: emptyList()).any { it.active }) {
                // A null list counts as empty, so no button shows before requests load. The
                // trailing lambda only calls the function that closeAllRequests passes to it.
                TextButton(
                    onClick = { scope.launch { closeAllRequests(appState) { it() } } },
                    content = { Text(stringResource(R.string.req_close_all)) })
            }
        }
        // FilterSegments reports the chosen segment through onFilter, and this item only passes it
        // along.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
            content = {
                FilterSegments(
                    filter = filter, onFilter = onFilter
                )
            })
        // The field stays visible while query is non-empty even after searching turns false, so
        // filter text that is in effect is never hidden.
        if (searching || query.isNotEmpty()) {
            SearchField(
                value = query,
                onValueChange = onQuery,
                placeholder = stringResource(R.string.req_filter),
                onClose = {
                    // The query must be emptied as well, because with a non-empty query the condition
                    // above would keep the field shown.
                    onQuery("")
                    onSearching(false)
                })
        }
    }

}

/** The state segments: all, active and closed; each value is the `state` the list is asked for. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.FilterSegments(filter: String, onFilter: (String) -> Unit) {
    val segments = listOf("all" to R.string.all, "active" to R.string.req_active, "closed" to R.string.close)
    segments.forEachIndexed { i, (value, label) ->
        SegmentedButton(
            selected = filter == value,
            onClick = { onFilter(value) },
            shape = SegmentedButtonDefaults.itemShape(i, segments.size),
        ) { Text(stringResource(label)) }
    }
}

/**
 * The header's bulk action: hands [run] the function that closes every active request
 * (POST /v1/connections/close {all:true}).
 */
suspend fun closeAllRequests(state: AppState, run: suspend (suspend () -> Unit) -> Unit) =
    run { state.act { it.closeConnection(null) } }
