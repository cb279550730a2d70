/*
 * Renders the group screen's search field as a lazy-list item, showing the current query from
 * shared state and writing edits back to it. Both handlers are stored in the composition and
 * rebuilt only when the state holders they capture change.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.linker.android.R

internal class PolicyScreenGroupScreenSearchItem(
    val query: MutableState<String>,
    val name: String,
    val searching: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // The whole body is skipped when the inputs are unchanged and the composer permits it.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(175786976, changed, -1,
                    "dev.linker.android.ui.GroupScreen.<anonymous>.<anonymous>.<anonymous> (PolicyScreen.kt:154)")
            }
            // The field shows what groupScreenQuery returns, so it reflects the shared query state
            // on each recomposition.
            val text = groupScreenQuery(query)
            composer.startReplaceGroup(-849567895)
            // This lambda is keyed on the query holder only; typing changes the holder's value,
            // not the holder, so the stored lambda survives keystrokes.
            val queryChanged = composer.changed(query)
            var updateQuery = composer.rememberedValue()
            if (queryChanged || updateQuery == Composer.Empty) {
                updateQuery = { value: String ->
                    setGroupScreenQuery(query, value)
                }
                composer.updateRememberedValue(updateQuery)
            }
            val onQueryChange = updateQuery as (String) -> Unit
            composer.endReplaceGroup()
            // The placeholder uses the same string resource as the toolbar's search label, with
            // the group name as its argument.
            val placeholder = stringResource(R.string.pol_search_group, arrayOf<Any>(name), composer, 0)
            composer.startReplaceGroup(-849564836)
            // Both holders are keys because closing writes to both, and a new holder for either
            // one rebuilds the lambda.
            val closeChanged = composer.changed(query) or composer.changed(searching)
            var closeSearch = composer.rememberedValue()
            if (closeChanged || closeSearch == Composer.Empty) {
                // Clears the query and leaves search mode
                closeSearch = {
                    setGroupScreenQuery(query, "")
                    setGroupScreenSearching(searching, false)
                }
                composer.updateRememberedValue(closeSearch)
            }
            val onClose = closeSearch as () -> Unit
            composer.endReplaceGroup()
            SearchField(text, onQueryChange, placeholder, onClose,
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp), composer, 24576, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
