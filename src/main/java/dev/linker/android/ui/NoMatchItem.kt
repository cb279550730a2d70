/*
 * Shows the empty-result message in a lazy list, with a button that undoes everything narrowing
 * the list. The four states are owned by the caller. Writing them here causes every composable
 * that reads them to recompose.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.linker.android.ALL
import dev.linker.android.R

internal class NoMatchItem(
    private val queryState: MutableState<String>,
    private val searchingState: MutableState<Boolean>,
    private val regionState: MutableState<String>,
    private val sourceState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Fills the row width with 24dp padding, centers horizontally and stacks the message above
        // the button from the top.
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.lines_no_match))
            // All four writes run in one click callback, so the next recomposition sees them
            // together. The query is emptied, searching is switched off, and "all" is the value
            // that both the region and source filters reset to.
            TextButton(
                // Clears the search and resets both filters.
                onClick = {
                    queryState.value = ""
                    searchingState.value = false
                    regionState.value = ALL
                    sourceState.value = ALL
                },
                content = { Text(stringResource(R.string.lines_clear)) },
            )
        }
    }
}
