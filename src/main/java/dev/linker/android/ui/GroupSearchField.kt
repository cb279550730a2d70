/*
 * Renders the group screen's search field as a lazy-list item, showing the current query from
 * shared state and writing edits back to it.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.linker.android.R

/** The group page's search field over the members. */
@Composable
internal fun GroupSearchField(query: MutableState<String>, name: String, searching: MutableState<Boolean>) {
    // The placeholder uses the same string resource as the toolbar's search label, with
    // the group name as its argument.
    val placeholder = stringResource(R.string.pol_search_group, name)
    SearchField(query.value, { query.value = it }, placeholder, onClose = {
        // Clears the query and leaves search mode
        query.value = ""
        searching.value = false
    }, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
}
