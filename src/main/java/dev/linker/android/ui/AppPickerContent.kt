/*
 * Renders a per-app selection screen: a header with dismiss and save actions, a search field, and
 * a scrolling list of apps narrowed by the query. All state lives in MutableState holders passed
 * in, so the caller owns the selection, the query text and the app list, and each recomposition
 * re-reads them. Typing updates the query, which re-filters and re-sorts the rows. Each row gets
 * the shared chosen state, and Save hands out the current selection.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.linker.android.AppLabels
import dev.linker.android.R

internal class AppPickerContent(
    private val focus: FocusManager,
    private val labels: AppLabels,
    private val onDismiss: () -> Unit,
    private val onSave: (List<String>) -> Unit,
    private val chosen: MutableState<Set<String>>,
    private val query: MutableState<String>,
    private val apps: MutableState<List<Pair<String, String>>?>,
) {
    @Composable
    fun Content() {
        Column {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.quit)) }
                Text(stringResource(R.string.per_app_title), Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium)
                // Save passes a list copy of the set, so its order is the set's iteration order
                // and not necessarily the order on screen.
                TextButton(onClick = { onSave(chosen.value.toList()) }) { Text(stringResource(R.string.save)) }
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { Text(stringResource(R.string.per_app_search)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            // The query is trimmed and lowercased once, so " Notes " becomes "notes" and matches
            // the label "My Notes"; package names are compared without lowercasing.
            val q = query.value.trim().lowercase()
            // A null app list shows no rows, and an empty query keeps every app.
            val filtered = apps.value.orEmpty().filter { (pkg, lbl) ->
                q.isEmpty() || lbl.lowercase().contains(q) || pkg.contains(q)
            }
            // Chosen apps are grouped at the top, the rest below
            val sorted = filtered.sortedWith(PickerOrder(chosen))
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying rows by package name keeps a row's identity when it moves between groups,
                // but two entries with the same package would give duplicate keys, which
                // LazyColumn rejects.
                val item = AppPickerItem(sorted, chosen, labels)
                items(sorted.size, KeyAtIndex({ (it as Pair<*, *>).first!! }, sorted),
                    ContentTypeAtIndex(AppPickerNullContentType, sorted)) { i -> item(this, i) }
            }
        }
    }
}
